/*
 * Digester for Byte and byte values, written as one raw byte and read back from one byte of the
 * stream.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;
import world.dragon.util.BitsUtil;

/**
 * Byte类型的序列化实现
 */
public final class ByteDigester extends IDigester<Byte> {

	public ByteDigester() {
		super(5, 4);
	}

	@Override
	public final Byte decode(InputStream in) throws IOException {
		byte ret = BitsUtil.getByte(in.read());
		return ret;
	}

	@Override
	public final void encode(OutputStream out, Byte t) throws IOException {
		// write(int) emits only the low eight bits of the unboxed value, and the flush pushes the
		// byte out at once.
		out.write(t);
		out.flush();
	}

	@Override
	public final void json(Writer writer, Byte obj) throws IOException {
		SerializeCodecs.jsonPrimitive(obj, writer);
	}

	@Override
	public final boolean accept(Class clazz) {
		return clazz == Byte.class || clazz == byte.class;
	}
}
