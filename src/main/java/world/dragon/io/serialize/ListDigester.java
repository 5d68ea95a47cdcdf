/*
 * Handles collections and arrays of reference types. encode writes a Collection through
 * encodeCollection or an Object[] through encodeArray, decode always reads back through
 * decodeCollection, and json writes both forms as a JSON array. Other values, and null on encode,
 * are reported through ExceptionGW.filterMessage instead of being written.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Collection;

import world.dragon.io.SerializeCodecs;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.StringUtils;

/** 对应 {@link Collection} 类型i/o digester */
@SuppressWarnings("unchecked")
public final class ListDigester extends IDigester<Object> {

	public ListDigester() {
		super(TYPE_INDEX_LIST, ORDER_INDEX_LIST);
	}

	public final Object decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeCollection(in);
	}

	public final void encode(OutputStream out, Object obj) throws IOException {
		if (obj == null) {
			ExceptionGW
					.filterMessage(ResourceContext.getBundledMessage("cannot.delegate.null.instance.to.list"));
			// Returns after reporting, so nothing is written for a null target.
			return;
		}

		if (obj instanceof Collection) {
			Collection coll = (Collection) obj;
			SerializeCodecs.encodeCollection(coll, out);
		} else if (obj.getClass().isArray()) {
			SerializeCodecs.encodeArray((Object[]) obj, out);
		} else {
			ExceptionGW
					.filterMessage(StringUtils.getSequenceMappedMessage(
							"invalid.list.digester.target",
							obj.getClass().getName(), String.valueOf(obj)));
		}
	}

	@Override
	public final void json(Writer out, Object obj) throws IOException {
		if (obj instanceof Collection) {
			Collection cast = (Collection) obj;
			// Converting the collection to an array lets it share the array JSON path.
			SerializeCodecs.jsonArray(cast.toArray(), out);
		} else if (obj.getClass().isArray()) {
			SerializeCodecs.jsonArray((Object[]) obj, out);
		} else
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
					"invalid.list.digester.target", obj.getClass().getName(),
					String.valueOf(obj)));

	}

	@Override
	public final boolean accept(Class cls) {
		// Arrays with a primitive component are excluded because encode and json cast arrays to
		// Object[], a cast an int[] would fail.
		return Collection.class.isAssignableFrom(cls)
				|| (cls.isArray() && !cls.getComponentType().isPrimitive());
	}

}
