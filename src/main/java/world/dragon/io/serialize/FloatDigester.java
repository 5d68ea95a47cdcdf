/*
 * Digester for Float and float values that hands binary and JSON forms to SerializeCodecs and
 * flushes after each encode.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;

public final class FloatDigester extends IDigester<Float> {

	public FloatDigester() {
		super(27, 8);
	}

	@Override
	public final Float decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeFloat(in);
	}

	@Override
	public final void encode(OutputStream out, Float t) throws IOException {
		SerializeCodecs.encodeFloat(t, out);
		out.flush();
	}

	@Override
	public final void json(Writer writer, Float obj) throws IOException {
		SerializeCodecs.jsonPrimitive(obj, writer);
	}

	@Override
	public final boolean accept(Class clazz) {
		// Wrapper and primitive classes both match, so fields declared either way use this
		// digester.
		return clazz == Float.class || clazz == float.class;
	}
}
