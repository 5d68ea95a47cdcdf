/*
 * Digester for Double and double values that hands binary and JSON forms to SerializeCodecs and
 * flushes after each encode.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;

/**
 * Double类型的序列化实现
 */
public final class DoubleDigester extends IDigester<Double> {

	public DoubleDigester() {
		super(28, 9);
	}

	@Override
	public final Double decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeDouble(in);
	}

	@Override
	public final void encode(OutputStream out, Double t) throws IOException {
		SerializeCodecs.encodeDouble(t, out);
		out.flush();
	}

	@Override
	public final void json(Writer writer, Double obj) throws IOException {
		SerializeCodecs.jsonPrimitive(obj, writer);
	}

	@Override
	public final boolean accept(Class clazz) {
		// Both the wrapper class and the primitive class are accepted, so either declared type
		// maps here.
		return clazz == Double.class || clazz == double.class;
	}

}
