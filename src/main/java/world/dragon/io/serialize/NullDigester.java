/*
 * Handles null: encode writes no bytes and decode reads none and returns null, JSON output is the
 * literal null, and only Void.class is accepted.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

public final class NullDigester extends IDigester<Object> {
	public NullDigester() {
		super(TYPE_INDEX_NULL, ORDER_INDEX_NULL);
	}

	public final Object decode(InputStream in) throws IOException {
		return null;
	}

	public final void encode(OutputStream out, Object obj) throws IOException {
		// do nothing
	}

	@Override
	public void json(Writer out, Object obj) throws IOException {
		out.append("null");
	}

	@Override
	public final boolean accept(Class cls) {
		return cls==Void.class;
	}
}
