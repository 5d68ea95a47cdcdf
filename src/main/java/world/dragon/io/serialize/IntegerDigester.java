/*
 * Encodes and decodes Integer values through SerializeCodecs under TYPE_INDEX_INTEGER, writes them
 * to JSON as primitives and accepts both the boxed and the primitive int class.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;

/** 对应 {@link Integer} 类型i/o digester */
public final class IntegerDigester extends IDigester<Integer> {

	public IntegerDigester() {
		super(TYPE_INDEX_INTEGER, ORDER_INDEX_INTEGER);
	}

	public final Integer decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeInteger(in);
	}

	public final void encode(OutputStream out, Integer target)
			throws IOException {
		SerializeCodecs.encodeInteger(target, out);
		// Flushes after each integer so the bytes are pushed to out at once.
		out.flush();
	}

	@Override
	public final void json(Writer out, Integer obj) throws IOException {
		SerializeCodecs.jsonPrimitive(obj, out);
	}

	@Override
	public final boolean accept(Class cls) {
		return cls == Integer.class || cls == Integer.TYPE;
	}
}
