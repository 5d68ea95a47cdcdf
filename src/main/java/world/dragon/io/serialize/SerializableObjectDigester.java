/*
 * Falls back to Java serialization through SerializeCodecs for any class assignable to
 * Serializable, under type code 255 and order index 0.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;
import world.dragon.lang.ResourceContext;

/** 对应 {@link Serializable} 类型i/o digester */
public final class SerializableObjectDigester extends IDigester<Serializable> {

	public SerializableObjectDigester() {
		super(TYPE_JAVA_SERIALIZABLE, ORDER_JAVA_SERIALIZABLE);
	}

	@Override
	public final Serializable decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeJavaSerializable(in);
	}

	@Override
	public final void encode(OutputStream out, Serializable ser)
			throws IOException {
		SerializeCodecs.encodeJavaSerializable(out, ser);
	}

	@Override
	public final void json(Writer out, Serializable obj) throws IOException {
		// JSON is not supported: every call throws the unchecked SerializeException with a bundled
		// message.
		throw new SerializeException(
				ResourceContext.getBundledMessage("cannot.convert.json.Serializable"));
	}

	@Override
	public final boolean accept(Class cls) {
		// Matches any Serializable subtype, including types other digesters also accept, such as
		// Integer.
		return Serializable.class.isAssignableFrom(cls);
	}

}
