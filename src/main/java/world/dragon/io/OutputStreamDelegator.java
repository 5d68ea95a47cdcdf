/*
 * Passes every write and flush on to a target stream that can be replaced. Its close flushes the
 * target and detaches it instead of closing it, so a wrapping stream can be closed while the real
 * stream stays open.
 */
package world.dragon.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 既存の出力ストリームへ委任します ({@link InputStreamDelegator} の出力側)。<BR>
 * close は flush して委任先を切り離しますが、委任先を close しません。
 */
public final class OutputStreamDelegator extends OutputStream {

	/**
	 * Set by assign or the constructor; null before any assignment and again after close.
	 */
	OutputStream delegate = null;

	public OutputStreamDelegator() {}

	public OutputStreamDelegator(final OutputStream instance) {
		this.assign(instance);
	}

	public final void assign(final OutputStream instance) {
		this.delegate = instance;
	}

	@Override
	public final void write(final int b) throws IOException {
		this.delegate.write(b);
	}

	@Override
	public final void write(final byte[] b) throws IOException {
		this.delegate.write(b);
	}

	@Override
	public final void write(final byte[] b, final int off, final int len) throws IOException {
		this.delegate.write(b, off, len);
	}

	@Override
	public final void flush() throws IOException {
		this.delegate.flush();
	}

	@Override
	public final void close() throws IOException {
		// A second close finds null and does nothing.
		if (this.delegate != null) {
			this.delegate.flush();
		}
		// 切り離す
		this.delegate = null;
	}
}
