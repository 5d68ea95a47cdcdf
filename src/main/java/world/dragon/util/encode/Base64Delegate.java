/*
 * Encodes bytes as standard Base64, either whole or streamed from an InputStream to a Writer in
 * chunks.
 */
package world.dragon.util.encode;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Base64;

/**
 * 표준 Base64 인코딩.
 */
public final class Base64Delegate {
	private Base64Delegate() {
	}

	public static final String encode(byte[] source) {
		return Base64.getEncoder().encodeToString(source);
	}

	public static final void encode(InputStream in, Writer writer) throws IOException {
		// 3072 is divisible by 3, so each full chunk encodes without padding and the chunks join
		// into one valid Base64 text; only the final partial chunk may pad.
		byte[] buffer = new byte[3 * 1024];
		int filled = 0, read;
		while ((read = in.read(buffer, filled, buffer.length - filled)) >= 0) {
			filled += read;
			if (filled == buffer.length) {
				writer.write(encode(buffer));
				filled = 0;
			}
		}
		if (filled > 0) {
			writer.write(Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(buffer, filled)));
		}
	}
}
