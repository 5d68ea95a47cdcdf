/*
 * Digester for byte arrays, written as an integer length prefix followed by the raw bytes. JSON
 * output is a quoted Base64 string.
 */
package world.dragon.io.serialize;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.IOUtil;
import world.dragon.io.SerializeCodecs;
import world.dragon.lang.Constant;
import world.dragon.util.encode.Base64Delegate;

/**
 * 针对<code>byte[]</code>的编码和解码
 */
public final class ByteArrayDigester extends IDigester<byte[]> {

	public ByteArrayDigester() {
		super(9, 1);
	}

	@Override
	public boolean accept(Class clazz) {
		// Only arrays whose component type is primitive byte qualify, so Byte[] is rejected.
		if (!clazz.isArray()) {
			return false;
		}
		if (clazz.getComponentType().equals(byte.class)) {
			return true;
		}
		return false;
	}

	@Override
	public byte[] decode(InputStream in) throws IOException {
		int length = SerializeCodecs.decodeInteger(in);
		// Zero returns a shared empty array. Because encode writes a null array as length 0, null
		// comes back as empty.
		if (length == 0) {
			return Constant.BLANK_BYTE_ARRAY;
		}
		if (length < 0) {
			throw new IOException("invalid byte array length:" + length);
		}
		// Lengths up to 8192 are read straight into one exact array. Larger ones are gathered in
		// chunks, so memory grows only with bytes actually received. For example, 10000 is read as
		// 8192 then 1808.
		int chunkSize = Math.min(length, 8192);
		if (length == chunkSize) {
			byte[] value = new byte[length];
			IOUtil.readFully(in, value);
			return value;
		}
		ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int read = 0;
		while (read < length) {
			int count = in.read(chunk, 0, Math.min(chunk.length, length - read));
			if (count < 0) {
				// A stream that ends before length bytes have arrived throws EOFException.
				throw new EOFException();
			}
			collected.write(chunk, 0, count);
			read += count;
		}
		return collected.toByteArray();
	}

	@Override
	public final void encode(OutputStream out, byte[] obj) throws IOException {
		if (obj == null) {
			SerializeCodecs.encodeInteger(0, out);
			return;
		}
		SerializeCodecs.encodeInteger(obj.length, out);
		out.write(obj);
	}

	public final void json(Writer writer, byte[] target) throws IOException {
		writer.append('"');
		writer.append(Base64Delegate.encode(target));
		writer.append('"');
	}
}
