/*
 * Digester for Boolean and boolean values that hands binary encoding, decoding and JSON output to
 * SerializeCodecs.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;

public final class BooleanDigester extends IDigester<Boolean> {

	public BooleanDigester() {
		super(4, 3);
	}

	@Override
	public final Boolean decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeBoolean(in);
	}

	@Override
	public final void encode(OutputStream out, Boolean obj) throws IOException {
		SerializeCodecs.encodeBoolean(obj, out);
	}

	@Override
	public final void json(Writer writer, Boolean target) throws IOException {
		SerializeCodecs.jsonPrimitive(target, writer);
	}

	@Override
	public boolean accept(Class clazz) {
		// Accepts both the wrapper class and the primitive class, so a field declared either way
		// uses this digester.
		return clazz == Boolean.class || clazz == boolean.class;
	}
}
