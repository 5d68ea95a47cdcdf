/*
 * Gzip-compresses a fixed number of bytes from one stream into another at a chosen deflate level.
 */
package world.dragon.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 圧縮レベルを指定できる GZIP 出力ストリーム。
 */
public final class GzipCompressOutputStream extends GZIPOutputStream {

	public GzipCompressOutputStream(OutputStream out, int level) throws IOException {
		super(out);
		// def is the Deflater inherited from DeflaterOutputStream; its level is set right after
		// construction, before any data is deflated.
		def.setLevel(level);
	}

	/**
	 * in から length バイトを level で圧縮して out へ書く。どちらのストリームも close しない。
	 */
	public static final void compressStream(InputStream in, OutputStream out, int level, long length) throws IOException {
		GzipCompressOutputStream gzip = new GzipCompressOutputStream(new OutputStreamDelegator(out), level);
		IOUtil.copyStreamFixedLength(in, gzip, length);
		// close finishes deflating and writes the gzip trailer, and the delegator receives that
		// close as a flush and detach, so out stays open.
		gzip.close();
	}
}
