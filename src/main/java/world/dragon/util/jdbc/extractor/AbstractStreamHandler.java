/*
 * Turns a column value into a character stream for a JDBC driver. A file is read in the
 * convertor's base charset, and any other value is read from its toString text. getReader pairs
 * the reader with its length in characters, opening a file twice: once to count and once to read.
 * setClob copies a file's text into a Clob and does nothing for other values.
 */
package world.dragon.util.jdbc.extractor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Clob;

import world.dragon.io.IOUtil;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.BitsUtil;
import world.dragon.util.IFile;

public abstract class AbstractStreamHandler extends ColumnHandler {

	protected final ReaderInfo getReader(final Object obj) {
		if (obj instanceof IFile) {
			final IFile file = (IFile) obj;
			try {
				// the size is counted in characters, as the driver reads them, not in the file's bytes
				Reader counter = new InputStreamReader(file.getInputStream(), convertor.getBaseCharset());
				// Skipping to the end reads every character, and the number skipped becomes the
				// size.
				int size = BitsUtil.getInteger(counter.skip(Long.MAX_VALUE));
				counter.close();
				// A fresh reader is opened because the counting reader is already at the end.
				return new ReaderInfo(new InputStreamReader(file.getInputStream(), convertor.getBaseCharset()), size);
			} catch (Throwable thw) {
				ExceptionGW.filterThrowable(-1,
						ResourceContext.getBundledMessage("convert.character.stream.error", obj.toString()), thw);
				// If filterThrowable returns, the caller gets null instead of a ReaderInfo.
				return null;
			}
		} else {
			final String value = obj.toString();
			// length() counts UTF-16 chars, the same units StringReader yields.
			return new ReaderInfo(new StringReader(value), value.length());
		}
	}

	/**
	 * Closing this closes the wrapped reader.
	 */
	protected static class ReaderInfo implements Closeable {
		public ReaderInfo(Reader reader, int size) {
			this.reader = reader;
			this.size = size;
		}

		final Reader reader;
		final int size;

		public final Reader getReader() {
			return reader;
		}

		public final int getSize() {
			return size;
		}

		public void close() throws IOException {
			ObjectFinalizer.close(reader);
		}
	}

	protected final void setClob(final Clob clob, final Object obj) {
		if (obj instanceof IFile) {
			final IFile file = (IFile) obj;
			Reader reader = null;
			Writer writer = null;
			try {
				reader = new InputStreamReader(file.getInputStream(), convertor.getBaseCharset());
				// Clob positions start at 1, so the writer starts at the first character.
				writer = clob.setCharacterStream(1L);
				IOUtil.copyStream(reader, writer);
			} catch (Throwable thw) {
				ExceptionGW.filterThrowable(-1,
						ResourceContext.getBundledMessage("convert.character.stream.error", obj.toString()), thw);
				return;
			} finally {
				// The finally block also runs on the error return, closing whichever of the two
				// streams was opened.
				ObjectFinalizer.close(writer);
				ObjectFinalizer.close(reader);
			}
		}
	}

}
