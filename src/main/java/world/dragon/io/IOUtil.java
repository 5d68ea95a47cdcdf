/*
 * Static helpers for file and stream I/O: a private temp-file area, byte and character copying,
 * whole-stream reads into arrays or strings, path and directory preparation, byte-pattern search
 * in a RandomAccessFile, and line and stack-trace output. The temp area is shared static state.
 * getTempRoot lazily calls initialize, which empties a ".io_temp" directory under the root, and
 * getTempFile then creates uniquely named files there. Most copy and read helpers borrow pooled
 * buffers from ResourceContext and return them in finally blocks. Many helpers report problems
 * through ExceptionGW and return null or -1 rather than throwing.
 */
package world.dragon.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Collection;

import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayUtilities;
import world.dragon.util.BitsUtil;
import world.dragon.util.Descripter;
import world.dragon.util.IFile;
import world.dragon.util.UniqueKey;

public final class IOUtil {
	/**
	 * Cached ".io_temp" directory under tempBase; initialize resets it and getTempStorage rebuilds
	 * it when it has been removed from disk.
	 */
	private static File tempStorage = null;
	private static File tempBase = null;
	/**
	 * Read once at class load; "." is used when the java.io.tmpdir property is absent.
	 */
	private static final String JAVA_IO_TEMP_PATH = System.getProperty("java.io.tmpdir", ".");

	/**
	 * Initializes from the system temp path on first use, and recreates the root with a single
	 * mkdir if it was deleted later, so its parent must still exist.
	 */
	public static final synchronized File getTempRoot() {
		if (tempBase == null) {
			initialize(JAVA_IO_TEMP_PATH);
		}
		if (!tempBase.exists()) {
			makeDirectory(tempBase);
		}
		return tempBase;
	}

	/**
	 * The path is first passed through getPathValidateFile with no root, which creates every
	 * parent folder of the last path element; initialize(File) then creates that last element.
	 */
	public static final synchronized void initialize(String path) {
		initialize(getPathValidateFile(null, path));
	}

	/**
	 * Only one directory level is created here, so the parent of root must exist. Clearing
	 * tempStorage before the call forces getTempStorage to rebuild the directory and empty any old
	 * contents.
	 */
	public static final synchronized void initialize(File root) {
		if (!root.exists()) {
			if (!root.mkdir()) {
				throw new RuntimeException("path directory create fail:" + root.getAbsolutePath());
			}
		}
		tempBase = root;
		tempStorage = null;
		// getTempStorage calls getTempRoot, which is also synchronized on this class; the lock is
		// reentrant, so the nested call does not block.
		tempStorage = getTempStorage(true);
	}

	/**
	 * With init true, an existing ".io_temp" directory has all of its entries deleted recursively,
	 * which discards temp files from earlier runs. With init false, a missing cached directory is
	 * recreated without clearing anything.
	 */
	private static File getTempStorage(boolean init) {
		if (tempStorage != null && tempStorage.exists()) {
			return tempStorage;
		}
		File target = new File(getTempRoot(), ".io_temp");
		if (!target.exists()) {
			if (!target.mkdir()) {
				throw new RuntimeException("path directory create fail:" + target.getAbsolutePath());
			}
		} else {
			if (init) {
				File[] oldfiles = target.listFiles();
				for (int i = 0; i < oldfiles.length; i++) {
					delete(oldfiles[i]);
				}
			}
		}
		return target;
	}

	private static final void deleteFile(File file) {
		file.delete();
	}

	/**
	 * Deletes the children first because File.delete fails on a directory that is not empty;
	 * failures are not reported.
	 */
	private static final void deleteDirectory(File file) {
		File[] array = file.listFiles();
		for (int i = 0, length = array.length; i < length; i++) {
			delete(array[i]);
		}
		file.delete();
	}

	/**
	 * Builds a name such as "<key>.<threadHash>.tmp". If that name is taken, it tries
	 * "<key>.<threadHash>.tmp0", then "...tmp1", and so on until createNewFile succeeds. A create
	 * error only ends the loop when the file still does not exist; otherwise the next index is
	 * tried.
	 */
	public static final synchronized File getTempFile() {
		StringBuffer buffer = null;
		String tempFileName = null;
		try {
			buffer = new StringBuffer();
			buffer.append(UniqueKey.getInstance().generate());
			buffer.append('.');
			buffer.append(String.valueOf(Thread.currentThread().hashCode()));
			buffer.append(".tmp");
			tempFileName = buffer.toString();
			buffer = null;
		} catch (Throwable thw) {
			buffer = null;
			throw thw;
		}
		File sharedTempDirectory = getTempStorage(false);
		File value = new File(sharedTempDirectory, tempFileName);
		int index = 0;

		for (;;) {
			if (value.exists()) {
				value = new File(sharedTempDirectory, tempFileName.concat(String.valueOf(index++)));
				continue;
			}
			try {
				// The boolean result is not checked, so the returned file is only known to exist
				// on disk, not to be new to this call.
				value.createNewFile();
				return value;
			} catch (Throwable thw) {
				if (!value.exists()) {
					throw new RuntimeException("temp file create fail:" + value.getAbsolutePath(), thw);
				}
				value = new File(sharedTempDirectory, tempFileName.concat(String.valueOf(index++)));
			}
		}
	}

	/**
	 * Recursively removes a file or directory tree. Entries named "." or ".." are skipped, and a
	 * path that is neither a file nor a directory, such as one that does not exist, is ignored.
	 */
	public static final void delete(File file) {
		if (file.isFile()) {
			deleteFile(file);
		} else if (file.isDirectory()) {
			if (file.getName().equalsIgnoreCase(".") || file.getName().equalsIgnoreCase("..")) {
			} else {
				deleteDirectory(file);
			}
		}
	}

	/**
	 * Writes source[0..length) to the file. It either truncates the file or appends, and always
	 * closes the file even when write throws.
	 */
	public static final void arrayToFile(File file, byte[] source, int length, boolean append) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			out.write(source, 0, length);
		} finally {
			if (out == null) {
			} else {
				out.close();
				out = null;
			}
		}
	}

	/**
	 * Only the file stream is closed; out stays open for the caller. The copy uses copyStream's
	 * default retry, so an empty file costs about three 100 ms waits.
	 */
	public static final void transferFileToStream(File file, OutputStream out) throws IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			copyStream(in, out);
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	/**
	 * A negative length copies the whole stream; zero leaves an empty truncated file; any other
	 * value must be fully available, or copyStreamFixedLength throws IOException after a partial
	 * write.
	 */
	public static final void streamToFile(InputStream in, File file, long length) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			copyStreamFixedLength(in, out, length);
		} finally {
			if (out == null) {
			} else {
				out.close();
				out = null;
			}
		}
	}

	/**
	 * Characters are encoded with Constant.FILE_ENCODING, and the whole reader is copied whatever
	 * value is given for length.
	 */
	public static final void streamToFile(Reader in, File file, long length) throws IOException {
		Writer out = null;
		try {
			out = new OutputStreamWriter(new FileOutputStream(file), Constant.FILE_ENCODING);
			copyStream(in, out);
		} finally {
			if (out == null) {
			} else {
				out.close();
				out = null;
			}
		}
	}

	/**
	 * Drains the stream into a new array through copyStream, so it waits on an empty stream the
	 * same way; the input stream is not closed here.
	 */
	public static final byte[] extractStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			copyStream(in, out);
			return out.toByteArray();
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	/**
	 * The pooled buffer is fetched only for a positive length and is returned in finally even if
	 * the copy throws.
	 */
	public static final void copyStreamFixedLength(InputStream in, OutputStream out, long length) throws IOException {
		if (length < 0) {
			// 원본이 존재 하는 길이.
			copyStream(in, out);
			return;
		} else if (length == 0) {
			return;
		}
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getStreamCopyBuffer();
			copyStreamFixedLength(in, out, length, buffer);
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * Each read asks for at most min(buffer.length, remain) bytes so no byte past length is
	 * consumed. For example, with length 10000 and a 4096-byte buffer the reads are 4096, 4096 and
	 * 1808. If the stream ends after 6000 bytes, remain is 4000 and an IOException reports it; the
	 * bytes already written stay in out.
	 */
	public static final void copyStreamFixedLength(InputStream in, OutputStream out, long length, byte[] buffer) throws IOException {
		if (buffer == null) {
			throw new RuntimeException("buffer is null");
		}
		if (length < 0) {
			throw new RuntimeException("copy length negative:" + String.valueOf(length));
		} else if (length == 0) {
			return;
		}
		int bufferLength = buffer.length;
		long remain = length;
		int size = 0;
		long copy = 0;
		while (remain > 0) {
			size = in.read(buffer, 0, ((int) Math.min(bufferLength, remain)));
			if (size < 0) {
				break;
			}
			out.write(buffer, 0, size);
			copy += size;
			remain -= size;
			if (remain == 0) {
				break;
			}
		}
		if (remain != 0) {
			throw new IOException("copy not complete remain:" + String.valueOf(remain));
		}
		if (copy != length) {
			throw new IOException("copy length different[len:" + String.valueOf(length) + "/copy:" + String.valueOf(copy));
		}
	}

	/**
	 * Reads <code>b.length</code> bytes from the input stream into the
	 * buffer array <code>b</code>. This method blocks until all the bytes
	 * are read, the end of the stream is detected, or an exception is thrown.
	 *
	 * @param in read stream
	 * @param b the buffer into which the data is read.
	 * @exception EOFException  if this input stream reaches the end before
	 *               reading all the bytes.
	 * @exception IOException   if an I/O error occurs.
	 */
	public static final void readFully(InputStream in, byte b[]) throws IOException {
		// A zero-length array returns at once after a read of zero bytes.
		readFully(in, b, 0, b.length);
	}

	/**
	 * Reads <code>len</code> bytes from the input stream into an array of
	 * bytes.  This method
	 * blocks until all the bytes are read, the end of
	 * the stream is detected, or an exception is thrown.
	 *
	 * @param in read stream
	 * @param b the buffer into which the data is read.
	 * @param off the start offset of the data.
	 * @param len the number of bytes to read.
	 * @exception EOFException  if this input stream reaches the end before
	 *               reading all the bytes.
	 * @exception IOException   if an I/O error occurs.
	 */
	public static final int readFully(InputStream in, byte b[], int off, int len) throws IOException {
		// Loops because a single read may return fewer bytes than asked for. It returns len on
		// success; if the stream ends early, the EOFException message carries len and the count n
		// read so far.
		int n = 0, count;
		do {
			count = in.read(b, off + n, len - n);
			if (count < 0) {
				throw new EOFException(ResourceContext.getBundledMessage("read.fully.fail", String.valueOf(len), String.valueOf(n)));
			}
			n += count;
		} while (n < len);
		return n;
	}

	/**
	 * Reads <code>len</code> bytes from the input stream into an array of
	 * bytes.  This method
	 * blocks until all the bytes are read, the end of
	 * the stream is detected, or an exception is thrown.
	 *
	 * @param in read stream
	 * @param b the buffer into which the data is read.
	 * @param off the start offset of the data.
	 * @param len the number of bytes to read.
	 * @exception EOFException  if this input stream reaches the end before
	 *               reading all the bytes.
	 * @exception IOException   if an I/O error occurs.
	 */
	public static final int readFully(RandomAccessFile in, byte b[], int off, int len) throws IOException {
		// Same loop as the InputStream version, reading from the file's current pointer, which
		// advances by the bytes read.
		int n = 0, count;
		do {
			count = in.read(b, off + n, len - n);
			if (count < 0) {
				throw new EOFException(ResourceContext.getBundledMessage("read.fully.fail", String.valueOf(len), String.valueOf(n)));
			}
			n += count;
		} while (n < len);
		return n;
	}

	public static final long copyStream(InputStream in, OutputStream out) throws IOException {
		// Defaults are three retries 100 ms apart, so a source that is empty at the start is
		// waited on for about 300 ms before 0 is returned.
		return copyStream(in, out, 3, 100);
	}

	public static final long copyStream(InputStream in, OutputStream out, int chunkedRetry, long chunkedDelay) throws IOException {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getStreamCopyBuffer();
			return copyStream(in, out, buffer, chunkedRetry, chunkedDelay, false);
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * End of stream counts as a wait only while nothing has been copied; after any data, the next
	 * -1 ends the copy. Each successful read resets the retry count. With chunkedRetry of 0 the
	 * loop continues only while available() reports bytes, so it can stop before the true end of
	 * the stream. With flush set, out is flushed after every chunk.
	 */
	public static final long copyStream(InputStream in, OutputStream out, byte[] buffer, int chunkedRetry, long chunkedDelay, boolean flush)
			throws IOException {
		int size = 0;
		int copy = 0;
		if (buffer == null) {
			throw new RuntimeException("buffer is null");
		}

		int retryRemain = chunkedRetry;
		do {
			size = in.read(buffer);
			if (size < 0) {
				// nothing copied yet: wait for chunked data before giving up
				if (copy == 0 && retryRemain > 0) {
					Constant.delay(null, chunkedDelay);
					retryRemain--;
					continue;
				}
				break;
			}
			retryRemain = chunkedRetry;
			out.write(buffer, 0, size);
			if (flush) {
				out.flush();
			}
			copy += size;
		} while (retryRemain > 0 || in.available() > 0);
		return copy;
	}

	public static final long copyStream(Reader in, Writer out) throws IOException {
		return copyStream(in, out, -1L);
	}

	/**
	 * The size argument does not limit the copy; the whole reader is drained through a pooled char
	 * buffer that is returned in finally.
	 */
	public static final long copyStream(Reader in, Writer out, long size) throws IOException {
		char[] buffer = null;
		try {
			buffer = ResourceContext.getReaderCopyBuffer();
			return copyStream(in, out, buffer);
		} finally {
			ResourceContext.recycleArray(buffer);
		}
	}

	public static final long copyStream(Reader in, Writer out, char[] buffer) throws IOException {
		return copyStream(in, out, buffer, -1);
	}

	/**
	 * A negative length means no limit (Integer.MAX_VALUE). Each read asks for at most min(remain,
	 * buffer.length) chars; for example, length 10 with a 4-char buffer reads 4, 4, then 2.
	 */
	public static final long copyStream(Reader in, Writer out, char[] buffer, long length) throws IOException {
		if (buffer == null) {
			throw new RuntimeException("buffer is null");
		}
		int bufLength = buffer.length;
		int size = 0;
		int copy = 0;
		int remain = (int) ((length < 0) ? Integer.MAX_VALUE : length);
		while (remain > 0 && ((size = in.read(buffer, 0, Math.min(remain, bufLength))) != -1)) {
			out.write(buffer, 0, size);
			copy += size;
			remain -= size;
		}
		return copy;
	}

	/**
	 * The file status is checked first. A file that disappears before it is opened turns into a
	 * RuntimeException, and a null charset falls back to Constant.FILE_ENCODING.
	 */
	public static final String readFile(File file, String charset) {
		LocalFileValidator.validateFileStatus(file, 13);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return readFullyString(in, charset);
		} catch (FileNotFoundException e) {
			throw new RuntimeException("file does not exist:" + file.getAbsolutePath());
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	public static final String readFullyResourceString(Class clazz, String resourceName, String charset) {
		try {
			return new String(readFullyResourceBin(clazz, resourceName), (charset == null ? Constant.FILE_ENCODING : charset));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException("error", e);
		}
	}

	/**
	 * Returns null when the resource is not found; otherwise it returns the full contents, and the
	 * stream is closed in both cases.
	 */
	public static final byte[] readFullyResourceBin(Class clazz, String resourceName) {
		InputStream in = null;
		try {
			in = clazz.getResourceAsStream(resourceName);
			return in == null ? null : readFullyBin(in);
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	/**
	 * Adds each non-empty line to the collection and reads only while the reader reports ready.
	 * Any failure, including a missing resource, is printed to standard error and swallowed, so
	 * the collection may be partly filled.
	 */
	public static final void splitResourceStringToCollection(Class clazz, String resourceName, String charset, Collection<String> collection) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(clazz.getResourceAsStream(resourceName), charset));
			while (reader.ready()) {
				String line = reader.readLine();
				if (line == null) {
					return;
				} else if (line.length() == 0) {
				} else {
					collection.add(line);
				}
			}
		} catch (Throwable thw) {
			thw.printStackTrace();
		} finally {
			ObjectFinalizer.close(reader);
		}
	}

	/**
	 * A null reader gives the blank string. On a read failure the error goes to ExceptionGW, and
	 * null is returned if that call returns normally. Both pooled objects are recycled in finally.
	 */
	public static final String readFullyString(Reader in) {
		if (in == null) {
			return Constant.BLANK_STRING;
		}
		char[] array = null;
		StringBuffer buffer = null;
		try {
			array = ResourceContext.getReaderCopyBuffer();
			buffer = ResourceContext.getAppendable();
			int size = 0;
			while ((size = in.read(array)) != -1) {
				if (size > 0) {
					IOUtil.append(buffer, array, 0, size);
				}
			}
			return buffer.toString();
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("read.string.from.reader.error", thw);
			return null;
		} finally {
			ResourceContext.recycleArray(array);
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * A missing resource yields a null stream, which readFullyBin turns into the blank array
	 * rather than null.
	 */
	public static final byte[] readFullyBin(Class<?> clazz, String name) {
		InputStream in = null;
		try {
			in = clazz.getResourceAsStream(name);
			return readFullyBin(in);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("read.string.from.stream.error", thw);
			return null;
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	/**
	 * Reads until end of stream with no wait for chunked data. Null input gives
	 * Constant.BLANK_BYTE_ARRAY, and a read error gives null once ExceptionGW returns. The input
	 * stream is left open.
	 */
	public static final byte[] readFullyBin(InputStream in) {
		if (in == null) {
			return Constant.BLANK_BYTE_ARRAY;
		}
		ByteArrayOutputStream out = null;
		byte[] buffer = null;
		try {
			out = ResourceContext.getByteArrayOutputStream();
			buffer = ResourceContext.getStreamCopyBuffer();
			int size = 0;
			while ((size = in.read(buffer)) != -1) {
				if (size > 0) {
					out.write(buffer, 0, size);
				}
			}
			return out.toByteArray();
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("read.string.from.stream.error", thw);
			return null;
		} finally {
			ResourceContext.recycleByteArray(buffer);
			ObjectFinalizer.close(out);
		}
	}

	public static final String readFullyString(InputStream in, String charset) {
		if (in == null) {
			return Constant.BLANK_STRING;
		}
		try {
			// readFullyBin can return null on a read error, which makes this String constructor
			// throw.
			return new String(readFullyBin(in), (charset == null ? Constant.FILE_ENCODING : charset));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new RuntimeException("error", e);
		}
	}

	public static final String readStringFromStream(InputStream in) {
		return readFullyString(in, null);
	}

	/**
	 * Reads one byte at a time until the byte sequence limit is seen. It returns the bytes before
	 * the sequence, decoded with the platform default charset and trimmed, or null if the stream
	 * ends first. Bytes after the sequence are left unread. With no limit, the whole stream is
	 * read instead.
	 */
	public static final String readStringFromStream(InputStream in, byte... limit) throws java.io.IOException {
		if (limit == null || limit.length == 0) {
			return readStringFromStream(in);
		}
		ByteArrayOutputStream out = null;
		try {
			out = ResourceContext.getByteArrayOutputStream();

			byte value;
			int index = 0;
			int read;
			while ((read = in.read()) >= 0) {
				value = BitsUtil.getByte(read);
				if (limit[index] == value) {
					index++;
					if (limit.length == index) {
						return out.toString().trim();
					}
				} else {
					// On a partial match the held bytes are written out, and the current byte may
					// start a new match. For example, with limit "ab" and input "aab", the first
					// "a" is written and "a" is returned.
					if (index > 0) {
						out.write(limit, 0, index);
						index = 0;
						if (limit[0] == value) {
							index++;
							continue;
						}
					}
					out.write(value);
				}
			}
			return null;
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	/**
	 * A null charset encodes with the platform default charset.
	 */
	public static final void write(OutputStream out, String source, String charset) throws IOException {
		out.write(charset == null ? source.getBytes() : source.getBytes(charset));
	}

	public static final void write(OutputStream out, byte[] source) throws IOException {
		out.write(source);
	}

	/**
	 * Builds a File for fileName under root and creates every folder of fileName except the last
	 * element. For example, "a/b/c.txt" under R creates R/a and R/a/b and returns R/a/b/c.txt
	 * without creating the file. Backslashes count as separators, and "/" returns root itself.
	 */
	public static final File getPathValidateFile(File root, String fileName) {
		// A missing root is created one path element at a time from its absolute path, and any
		// mkdir failure throws.
		if (root != null && !root.exists()) {
			String rootName = root.getAbsolutePath();
			String[] elms = rootName.replace('\\', '/').split("/");
			int length = elms.length;
			File current = new File(elms[0]);
			if (!current.exists()) {
				if (!current.mkdir()) {
					throw new RuntimeException("path directory create fail:" + current.getAbsolutePath());
				}
			}
			for (int i = 1; i < length; i++) {
				current = new File(current, elms[i]);
				if (!current.exists()) {
					if (!current.mkdir()) {
						throw new RuntimeException("path directory create fail:" + current.getAbsolutePath());
					}
				}
			}
		}
		String[] elms = fileName.replace('\\', '/').split("/");
		if (elms.length == 0 || fileName.equals("/")) {
			return (root == null ? new File("/") : new File(root, "/"));
		}

		int length = elms.length - 1;
		boolean append = false;
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			for (int i = 0; i < length; i++) {
				if (append) {
					buffer.append('/');
				}
				buffer.append(elms[i]);
				append = true;
				File check = (root == null ? new File(buffer.toString()) : new File(root, buffer.toString()));
				if (!check.exists()) {
					// The mkdir result is not checked here; a folder that already exists as a
					// plain file is reported and the method returns null.
					check.mkdir();
				} else {
					if (check.isFile()) {
						ExceptionGW.filterMessage("already exists but file type:" + check.toString());
						return null;
					}
				}
			}
			if (append) {
				buffer.append('/');
			}
			buffer.append(elms[length]);
			// With a null root this is the same as new File(path), because the File(File, String)
			// constructor treats a null parent as absent.
			return new File(root, buffer.toString());
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("error", thw);
			return null;
		} finally {
			ResourceContext.recycleAppendable(buffer);
			buffer = null;
		}
	}

	/**
	 * Null input is reported and null is returned; otherwise the directory is created one level
	 * deep if it is missing.
	 */
	public static final File getMustDirectory(String fileName) {
		if (fileName == null) {
			ExceptionGW.filterMessage("target is null");
			return null;
		}

		File dir = new File(fileName);
		validateMustDirectory(dir);
		return dir;
	}

	/**
	 * Problems are reported through ExceptionGW.filterMessage; whether that throws is decided
	 * there, and if it returns, this method simply returns.
	 */
	public static final void validateMustDirectory(File dir) {
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				ExceptionGW.filterMessage("target.does.not.exist:" + dir.toString());
				return;
			}
		}

		if (dir.isFile()) {
			ExceptionGW.filterMessage("target.is.a.file:" + dir.toString());
			return;
		}
	}

	/**
	 * Resolves name against dir, or alone when dir is null, and checks that the result exists, is
	 * not a directory and is readable.
	 */
	public static final File getReadableFile(File dir, String name) {
		if (name == null) {
			ExceptionGW.filterMessage("target file name is null");
			return null;
		}
		File file = (dir == null ? new File(name) : new File(dir, name));
		validateMustReadableFile(file);
		return file;
	}

	public static final void validateMustReadableFile(File file) {

		if (!file.exists()) {
			ExceptionGW.filterMessage("target file does not exist:" + file.toString());
			return;
		}

		if (file.isDirectory()) {
			ExceptionGW.filterMessage("target file is a directory:" + file.toString());
			return;
		}

		if (!file.canRead()) {
			ExceptionGW.filterMessage("you cann't read target file:" + file.toString());
			return;
		}
	}

	public static final File getWritableFile(File dir, String name, boolean create) {
		if (name == null) {
			ExceptionGW.filterMessage("target file name is null");
			return null;
		}
		File file = (dir == null ? new File(name) : new File(dir, name));
		validateMustWritableFile(file, create);
		return file;
	}

	/**
	 * A missing file passes when create is true, but nothing is created here; the caller must open
	 * it for writing.
	 */
	public static final void validateMustWritableFile(File file, boolean create) {
		if (file.exists() && file.isDirectory()) {
			ExceptionGW.filterMessage("target file is a directory:" + file.toString());
			return;
		}
		if (!file.exists()) {
			if (create) {
				return;
			}
			ExceptionGW.filterMessage("target file does not exist:" + file.toString());
			return;
		}
		if (file.exists()) {
			if (!file.canWrite()) {
				ExceptionGW.filterMessage("cannot write on target file:" + file.toString());
				return;
			}
		}
	}

	/**
	 * Returns the offset of the first match counted from position, not from the file start: a
	 * match at file offset 150 with position 100 gives 50. It returns -1 when there is no match or
	 * on error. The caller's file pointer is restored in finally.
	 */
	public static final long indexOf(RandomAccessFile file, byte[] pattern, long position) throws java.lang.Exception {
		if (position < 0) {
			ExceptionGW.filterMessage("search start position is negative");
			return -1;
		}
		if (pattern == null) {
			ExceptionGW.filterMessage("search pattern is null");
			return -1;
		}

		long currentReadPoint = -1;
		long index = 0;
		byte[] buf = null;
		try {
			currentReadPoint = file.getFilePointer();
			file.seek(position);
			buf = ResourceContext.getStreamCopyBuffer();
			int bufLength = buf.length;

			int readSize = -1;

			// the head of the buffer keeps the tail of the previous read; seed it so it cannot match
			int off = pattern.length;
			for (int i = 0; i < off; i++) {
				buf[i] = (byte) (pattern[i] + 1);
			}

			// The search runs over the kept tail plus the new bytes, so a match that spans two
			// reads is still found.
			while ((readSize = file.read(buf, off, bufLength - off)) > 0) {
				if (readSize < 0) {
					break;
				}
				// On the first read the seeded head is skipped entirely; later reads include the
				// kept tail of the previous read.
				int from = index == 0 ? off : 0;
				int idx = ArrayUtilities.indexOf(buf, from, pattern, readSize + 1 - from);
				if (idx >= 0) {
					long matchPos = index + idx - off;
					return matchPos;
				}
				index += readSize;
				// Keeps the last pattern.length bytes of this window at the buffer head for the
				// next read.
				System.arraycopy(buf, readSize, buf, 0, off);
			}
			return -1;
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("random.strea.pattern.find.error", thw);
			return -1;
		} finally {
			file.seek(currentReadPoint);
			ResourceContext.recycleByteArray(buf);
		}
	}

	/**
	 * Left-pads src with fill up to size bytes; for example, "42" with '0' and size 5 writes
	 * "00042". A longer src is cut to its first size bytes, and a null src writes size fill bytes.
	 */
	public static final void lpad(OutputStream out, byte[] src, byte fill, int size) throws IOException {
		if (src == null) {
			for (int i = 0; i < size; i++) {
				out.write(fill);
			}
			return;
		} else if (src.length > size) {
			out.write(src, 0, size);
			return;
		}

		for (int remain = (size - src.length); remain > 0; remain--) {
			out.write(fill);
		}
		out.write(src);
	}

	public static final void telnetPrint(OutputStream out, String send, String charset) throws IOException {
		telnetPrint(out, send.getBytes(charset));
	}

	public static final void telnetPrintln(OutputStream out, String send, String charset) throws IOException {
		telnetPrint(out, send.getBytes(charset));
		out.write(Constant.NEW_LINE_BYTES);
	}

	public static final void telnetPrintln(OutputStream out) throws IOException {
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * Each '\n' becomes Constant.NEW_LINE_BYTES and each '\r' is dropped, so "a\r\nb" is written
	 * as a, the newline bytes, then b.
	 */
	public static final void telnetPrint(OutputStream out, byte[] source) throws IOException {
		for (int i = 0; i < source.length; i++) {
			switch (source[i]) {
			case '\n':
				out.write(Constant.NEW_LINE_BYTES);
				break;
			case '\r':
				break;
			default:
				out.write(source[i]);
				break;
			}
		}
	}

	/**
	 * Copies bytes up to but not including the next '\n', dropping '\r'. The count excludes both
	 * characters. A return of 0 can mean an empty line or end of stream.
	 */
	public static final int copyLine(InputStream inputStream, OutputStream output) throws IOException {
		int count = 0;
		int ch = -1;
		while ((ch = inputStream.read()) >= 0) {
			switch (ch) {
			case '\r':
				break;
			case '\n':
				return count;
			default:
				output.write(ch);
				count++;
				break;
			}
		}
		return count;
	}

	public static final String extractFileExtension(File file) {
		return extractFileExtension(file.getName());
	}

	public static final String extractFileName(File file) {
		return extractFileName(file.getName());
	}

	public static final String extractFileName(String path) {
		String filter = path.replace('\\', '/');
		int idx = filter.lastIndexOf('/');
		return idx < 0 ? filter : filter.substring(idx + 1);
	}

	/**
	 * Uses the text after the last dot of the name part only: "archive.tar.gz" gives "gz",
	 * "README" gives the blank string and ".profile" gives "profile".
	 */
	public static final String extractFileExtension(String path) {
		String filter = extractFileName(path);
		int idx = filter.lastIndexOf('.');
		return idx < 0 ? Constant.BLANK_STRING : filter.substring(idx + 1);
	}

	/**
	 * Encoded with the platform default charset when the class loads.
	 */
	public static final byte[] HEADER_AT = "at ".getBytes();
	public static final byte[] HEADER_NATIVE_METHOD = "(Native Method)".getBytes();
	public static final byte[] HEADER_UNKNOWN_SOURCE = "(Unknown Source)".getBytes();

	/**
	 * Writes the throwable's toString line and its own frames; its causes are not written.
	 */
	public static final void publishThrowable(Throwable thw, OutputStream out) throws java.lang.Exception {
		out.write(thw.toString().getBytes());
		out.write(Constant.NEW_LINE_BYTES);
		publishStackTrace(thw.getStackTrace(), out);
		out.write(Constant.NEW_LINE_BYTES);
	}

	/**
	 * Each frame is written as a tab, "at ", the class and method, then "(Native Method)" or
	 * "(File:line)", followed by the newline bytes. A frame with no file name and not native ends
	 * after the method name.
	 */
	public static final void publishStackTrace(StackTraceElement[] elements, OutputStream out) throws java.lang.Exception {
		for (StackTraceElement ste : elements) {
			out.write('\t');
			out.write(HEADER_AT);
			out.write(ste.getClassName().getBytes());
			out.write('.');
			out.write(ste.getMethodName().getBytes());

			if (ste.isNativeMethod()) {
				out.write(HEADER_NATIVE_METHOD);
			} else if (ste.getFileName() != null) {
				out.write('(');
				out.write(ste.getFileName().getBytes());
				if (ste.getLineNumber() >= 0) {
					out.write(':');
					out.write(String.valueOf(ste.getLineNumber()).getBytes());
					out.write(')');
				} else {
					out.write(HEADER_UNKNOWN_SOURCE);
				}
			}
			out.write(Constant.NEW_LINE_BYTES);
		}
	}

	/**
	 * Appends size chars starting at offset one at a time. A null array does nothing, and offset +
	 * size past the array end throws before anything is appended.
	 */
	public static final void append(Appendable appendable, char[] array, int offset, int size) throws IOException {
		if (array == null) {
			return;
		}
		int length = array.length;
		if (offset + size > length) {
			throw new IndexOutOfBoundsException("start " + String.valueOf(offset) + ", end " + String.valueOf(size) + ", source length "
					+ String.valueOf(length));
		}
		for (int i = 0; i < size; i++) {
			appendable.append(array[offset + i]);
		}
	}

	/**
	 * Opens a buffered writer that truncates the file; a null charset uses Constant.FILE_ENCODING.
	 */
	public static final BufferedWriter getFileWriter(File file, String charset) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), (charset == null ? Constant.FILE_ENCODING : charset)));
	}

	/**
	 * Returns null for any failure to open, such as a missing file, after passing the error to
	 * ExceptionGW.ignore.
	 */
	public static final InputStream getInputStream(String uri) {
		try {
			return new FileInputStream(uri);
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw);
		}
		return null;
	}

	public static final void appendWriter(Writer writer, Object obj) {
		try {
			writer.append(Descripter.makeDescription(obj));
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw);
		}
	}

	/**
	 * Encodes obj.toString() with the charset; on failure the error goes to ExceptionGW, and null
	 * is returned if that call returns.
	 */
	public static final byte[] getStreamBytes(Object obj, String charset) {
		byte[] values = null;
		try {
			values = obj.toString().getBytes(charset);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(-1, "stream.convert.error:" + obj.toString() + ":" + charset, thw);
		}
		return values;
	}

	/**
	 * Tries IFile, InputStream and File sources first, then wraps a byte[] directly, and otherwise
	 * encodes obj.toString().
	 */
	public static final InputStream getStream(final Object obj, final String charset) {
		InputStream stream = null;
		stream = extractStream(obj, charset);
		if (stream != null) {
			return stream;
		}
		if (obj instanceof byte[]) {
			return new java.io.ByteArrayInputStream((byte[]) obj);
		}

		return new java.io.ByteArrayInputStream(getStreamBytes(obj, charset));
	}

	/**
	 * A byte[] is returned as the same array. Stream sources are drained through
	 * extractStream(InputStream), which waits on empty input, and any other object is encoded from
	 * toString().
	 */
	public static final byte[] getByteArray(final Object obj, final String charset) {
		if (obj instanceof byte[]) {
			return (byte[]) obj;
		}
		final InputStream stream = extractStream(obj, charset);
		if (stream != null) {
			try {
				return extractStream(stream);
			} catch (Throwable thw) {
				CommonLogGW.error("extract.stream.error", thw);
				return null;
			}
		}
		return getStreamBytes(obj, charset);
	}

	/**
	 * The charset appears only in error messages; an InputStream argument is returned as-is, and
	 * unsupported types give null.
	 */
	public static final InputStream extractStream(Object obj, String charset) {
		InputStream stream = null;
		if (obj instanceof IFile) {
			final IFile file = (IFile) obj;
			try {
				stream = file.getInputStream();
				return stream;
			} catch (Throwable thw) {
				ExceptionGW.filterThrowable(-1, "stream.convert.error:" + obj.toString() + ":" + charset, thw);
				return null;
			}
		}
		if (obj instanceof InputStream) {
			return (InputStream) obj;
		}
		if (obj instanceof File) {
			try {
				stream = new FileInputStream((File) obj);
				return stream;
			} catch (java.lang.Exception e) {
				ExceptionGW.filterThrowable(-1, "create.input.stream.error", e);
				return null;
			}
		}
		return null;
	}

	/**
	 * Streams are equal only if every pair of reads returns the same count and the same bytes, so
	 * sources that return chunks of different sizes compare unequal. The loop ends when both reads
	 * return -1 or 0, and a read error yields false.
	 */
	public static final boolean compareStream(InputStream source, InputStream target) {
		byte[] sBuffer = null;
		byte[] tBuffer = null;

		int sLength = -1;
		int tLength = -1;
		try {
			sBuffer = ResourceContext.getByteArray(10);
			tBuffer = ResourceContext.getByteArray(10);
			do {
				if ((sLength = source.read(sBuffer)) == (tLength = target.read(tBuffer))) {
					if (!ArrayUtilities.compareByteArray(sBuffer, 0, tBuffer, 0, sLength)) {
						return false;
					}
				} else {
					return false;
				}
			} while (sLength > 0);
		} catch (java.lang.Throwable e) {
			CommonLogGW.error(ResourceContext.getBundledMessage("compare.stream.error"), e);
			return false;
		} finally {
			ResourceContext.recycleByteArray(sBuffer);
			ResourceContext.recycleByteArray(tBuffer);
		}
		return true;
	}

	/**
	 * Creates a single level and throws on failure, including when the directory already exists.
	 */
	public static final void makeDirectory(File dir) {
		if (!dir.mkdir()) {
			throw new RuntimeException("path directory create fail:" + dir.getAbsolutePath());
		}
	}

	/**
	 * Copies the tree recursively, overwriting files of the same name. It throws if the source is
	 * a file or the target exists as a file; the result of mkdir is not checked.
	 */
	public static final void copyDirectory(File source, File target) throws IOException {
		if (source.isFile() || (target.exists() && target.isFile())) {
			throw new RuntimeException(ResourceContext.getBundledMessage("directory.invalid", String.valueOf(source), String.valueOf(target)));
		}

		if (!target.exists()) {
			target.mkdir();
		}
		copyFile(source.listFiles(), target);
	}

	/**
	 * Dispatches each entry: files are copied and subdirectories recurse through copyDirectory
	 * into a child of the same name.
	 */
	static final void copyFile(final File[] source, File target) throws IOException {

		for (File file : source) {
			String name = file.getName();
			File targetFile = new File(target, name);

			if (file.isFile()) {
				copyFile(file, targetFile);
			} else if (file.isDirectory()) {
				copyDirectory(file, targetFile);
			}
		}
	}

	/**
	 * Truncates or creates target and closes both streams in finally. Because it uses copyStream's
	 * defaults, an empty source still takes about 300 ms.
	 */
	public static final void copyFile(File source, File target) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(target);
			copyStream(in, out);
		} finally {
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}

	}

}
