/*
 * Reads one gzip block of known size from a stream and inflates it into another stream.
 */
package world.dragon.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * GZIP 入力ストリーム。
 */
public final class GzipCompressInputStream extends GZIPInputStream {

	public GzipCompressInputStream(InputStream in) throws IOException {
		super(in);
	}

	/**
	 * in からちょうど length バイトの圧縮データを読み (GZIPInputStream は先読みするため先に読む)、
	 * 展開して out へ書く。どちらのストリームも close しない。
	 */
	public static final void decompressStream(InputStream in, OutputStream out, int length) throws IOException {
		// The whole compressed block is held in memory, so length sets the buffer size, and a
		// negative length makes the allocation throw.
		byte[] compressed = new byte[length];
		IOUtil.readFully(in, compressed);
		InputStream gzip = new GzipCompressInputStream(new ByteArrayInputStream(compressed));
		try {
			IOUtil.copyStream(gzip, out);
		} finally {
			// Closing the gzip reader closes only the reader and its in-memory source; in and out
			// stay open.
			gzip.close();
		}
	}
}
