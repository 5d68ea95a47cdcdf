/*
 * Wraps an InputStream so that no more than a set number of bytes are read from it. Once the
 * remaining count reaches zero, both read methods report end of stream with -1.
 */
package world.dragon.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * 有时我们从一个InputStream中读取数据，这个数据应当有一个限定的长度,超过此长度我们就不应再读取了。
 * <p>
 * Title: SizeLimitInputStream
 * </p>
 * 
 */
public final class SizeLimitInputStream extends InputStream {

	private InputStream in;
	/**
	 * Bytes still allowed. A negative value makes the array read pass len through unchanged, so it
	 * acts as no limit.
	 */
	private long remain = 0;

	protected SizeLimitInputStream() {
	}

	public SizeLimitInputStream(InputStream is, long sizeLimit) {
		this();
		init(is, sizeLimit);
	}

	public final void init(InputStream is, long sizeLimit) {
		this.in = is;
		this.remain = sizeLimit;
	}

	@Override
	public int read() throws IOException {
		if (remain == 0) {
			return -1;
		}
		int ret = in.read();
		if (ret >= 0) {
			remain--;
		}
		return ret;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (remain == 0) {
			return -1;
		}
		// Caps the request at remain. For example, len 100 with remain 30 asks the wrapped stream
		// for only 30 bytes.
		int ret = in.read(b, off, remain < 0 ? len : (int) Math.min(len, remain));
		if (ret > 0) {
			remain -= ret;
		}
		return ret;
	}

	public long skip(long skip) throws IOException {
		return 0;
	}

	public int available() throws IOException {
		int aval = in.available();
		return remain > aval ? aval : (int) (remain & 0xFFFFFFFF);
	}

	@Override
	public void close() throws IOException {
		this.in = null;
	}

}
