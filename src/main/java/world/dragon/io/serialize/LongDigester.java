/*
 * Encodes and decodes Long values through SerializeCodecs under TYPE_INDEX_LONG, writes them to
 * JSON as primitives and accepts both Long and long.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;

/** 对应 {@link Long} 类型i/o digester */
public final class LongDigester extends IDigester<Long> {

	public LongDigester() {
		super(TYPE_INDEX_LONG, ORDER_INDEX_LONG);
	}

	public final Long decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeLong(in);
	}

	public final void encode(OutputStream out, Long target) throws IOException {
		SerializeCodecs.encodeLong(target, out);
		// Flushes after each value, as IntegerDigester does, so the written bytes are pushed to
		// out at once.
		out.flush();
	}

	@Override
	public final void json(Writer out, Long obj) throws IOException {
		SerializeCodecs.jsonPrimitive(obj, out);
	}

	@Override
	public final boolean accept(Class cls) {
		return cls == Long.class || cls == Long.TYPE;
	}

}
