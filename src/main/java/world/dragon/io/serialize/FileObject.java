/*
 * IFile that holds named content either in a disk File or in an in-memory
 * BufferedRandomAccessStream. Each setFile variant clears the other backing. Readers reach the
 * content through getInputStream, which starts from the beginning each time. Serialization runs
 * filterEncode and filterDecode inside the GZIP filter, writing the name, then the byte count,
 * then the content. Decoding always loads the content into the memory buffer. Java serialization
 * reuses the same path after the default fields.
 */
package world.dragon.io.serialize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.io.IOUtil;
import world.dragon.io.SerializeCodecs;
import world.dragon.io.StreamSerializable;
import world.dragon.lang.CloseAdapter;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.CommonConfigure;
import world.dragon.util.IFile;

/**
 * 以磁盘文件或内存缓冲承载内容的 IFile 实现，序列化时经 GZIP 过滤。
 */
public final class FileObject extends CloseAdapter implements IFile,
		StreamSerializable.FilteredStreamSerializable {

	private static final long serialVersionUID = -3674891356416729401L;
	private static final Class CLAZZ;

	static {
		// Registers ifile.cache.depth with default 15. initializeBuffer later passes this value to
		// BufferedRandomAccessStream.getInstance.
		CommonConfigure.regist("ifile.cache.depth", "15", "ifile.cache.depth.desc");
		CLAZZ = FileObject.class;
	}

	protected FileObject() {

	}

	private transient File file = null;
	/**
	 * The last stream handed out by getInputStream, kept so it can be closed on the next call or
	 * in innerClose.
	 */
	private transient InputStream instream = null;
	private transient BufferedRandomAccessStream bras = null;

	String fileName = null;

	/**
	 * A disk-backed copy shares the same File, while a buffered one gets a cloned buffer. An
	 * object with neither backing copies only its name.
	 */
	@Override
	public final IFile copy() throws IOException {
		FileObject ret = new FileObject();
		ret.fileName = this.fileName;
		if (this.file == null && this.bras == null) {
			return ret;
		}
		if (this.file != null) {
			ret.file = this.file;
		} else if (this.bras != null) {
			ret.bras = BufferedRandomAccessStream.getClone(this.bras);
		}
		return ret;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof IFile)) {
			return false;
		}
		IFile comp = (IFile) obj;
		// Names must match first. The contents are then compared stream against stream, and any
		// failure while reading is logged and counts as unequal.
		if (!comp.getFileName().equals(this.getFileName())) {
			return false;
		}
		InputStream in1 = null, in2 = null;
		try {
			in1 = getInputStream();
			in2 = comp.getInputStream();
			return IOUtil.compareStream(in1, in2);
		} catch (Throwable thw) {
			CommonLogGW.error(
					ResourceContext.getBundledMessage("file.object.compare.error"),
					thw);
			return false;
		} finally {
			ObjectFinalizer.close(in1);
			ObjectFinalizer.close(in2);
		}

	}

	@Override
	public final String getFileName() {
		validate();
		return fileName;
	}

	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public final InputStream getInputStream() throws IOException {
		validate();
		ObjectFinalizer.close(this.instream);
		if (this.file != null) {
			instream = new FileInputStream(this.file);
		} else {
			bras.setReadPoint(0L);
			instream = bras.getInputStream();
		}
		return this.instream;
	}

	@Override
	public final void dumpAsStream(OutputStream out) throws IOException {
		InputStream in = null;
		try {
			in = getInputStream();
			IOUtil.copyStream(in, out);
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	@Override
	public final String getBodyAsString(String encoding) throws IOException {
		return IOUtil.readFullyString(getInputStream(), encoding);
	}

	@Override
	public final long getLength() {
		validate();
		return file == null ? bras.length() : file.length();
	}

	/**
	 * A disk file is renamed in place. Buffered content is instead dumped into the new file, after
	 * which the object becomes disk-backed and the buffer is released. Either failure is logged
	 * and returns false.
	 */
	public final boolean renameTo(File newName) {
		validate();
		if (file != null) {
			if (file.renameTo(newName)) {
				file = newName;
				return true;
			}
			CommonLogGW.error(ResourceContext.getBundledMessage("file.rename.error",
					file.getAbsolutePath(), newName.getAbsolutePath()));
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(newName);
			bras.dump(out);
			this.file = newName;
			ObjectFinalizer.close(bras);
			bras = null;
		} catch (Exception e) {
			CommonLogGW.error(
					ResourceContext.getBundledMessage("file.dump.error",
							newName.getAbsolutePath()), e);
			return false;
		} finally {
			ObjectFinalizer.close(out);
		}
		return true;
	}

	private OutputStream tempOutputStream = null;

	@Override
	public final OutputStream setTempFile(String fileName, boolean appendMode)
			throws Exception {
		this.fileName = fileName;
		// Any earlier temp stream is closed first. Without a file, the buffer is created if needed
		// and cleared unless appendMode is set; with a file, the file is opened for overwrite or
		// append.
		ObjectFinalizer.close(this.tempOutputStream);
		if (this.file == null) {
			initializeBuffer();
			if (!appendMode) {
				bras.reset();
			}
			tempOutputStream = bras.getOutputStream();
		} else {
			tempOutputStream = new FileOutputStream(this.file, appendMode);
		}
		return tempOutputStream;
	}

	public final void setFile(File file, String fileName) {
		this.file = file;
		this.fileName = fileName;
		ObjectFinalizer.close(this.bras);
		this.bras = null;
	}

	@Override
	public final void setFile(File file) {
		this.setFile(file, file.getName());
	}

	@Override
	public final void setFile(String fileName, byte[] buffer) throws IOException {
		this.setFile(fileName, buffer, buffer.length);
	}

	@Override
	public final void setFile(String fileName, byte[] buffer, int length)
			throws IOException {
		this.fileName = fileName;
		// Switching to buffered content passes the old File to ObjectFinalizer.finalize and drops
		// the reference, so later reads use the buffer.
		if (file != null) {
			ObjectFinalizer.finalize(file);
			file = null;
		}
		initializeBuffer();
		bras.reset();
		OutputStream out = null;
		try {
			out = bras.getOutputStream();
			// Only the first length bytes are stored. For example, length 3 of a 10-byte array
			// keeps bytes 0 to 2.
			out.write(buffer, 0, length);
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	@Override
	public final void setFile(String fileName, InputStream in, long sizeLimit)
			throws IOException {
		this.fileName = fileName;
		if (this.file != null) {
			ObjectFinalizer.finalize(this.file);
			this.file = null;
		}
		initializeBuffer();
		this.bras.reset();
		OutputStream out = null;
		try {
			out = this.bras.getOutputStream();
			IOUtil.copyStreamFixedLength(in, out, sizeLimit);
		} finally {
			ObjectFinalizer.close(out);
		}
	}

	private final void validate() {
		// Valid when the file exists on disk or a buffer is present. If neither holds, every
		// method that calls this throws IllegalStateException.
		if ((this.file == null || !this.file.exists()) && this.bras == null) {
			throw new IllegalStateException("resource file is invalid");
		}
	}

	private final void initializeBuffer() {
		if (bras == null) {
			bras = BufferedRandomAccessStream.getInstance(CommonConfigure
					.getInteger("ifile.cache.depth"));
		}
	}

	@Override
	protected final void innerClose() {
		ObjectFinalizer.close(this.instream);
		ObjectFinalizer.close(this.bras);
	}

	public String getTargetClassName() {
		return CLAZZ.getName();
	}

	@Override
	public final String toString() {
		if (this.file == null && this.bras == null) {
			return "init";
		}
		StringBuffer sb = null;
		try {
			sb = new StringBuffer();
			sb.append(this.fileName);
			sb.append('@');
			sb.append(this.file == null ? bras.length() : String.valueOf(
					file.length()).toString());
			sb.append(" bytes");
			return sb.toString();
		} catch (Throwable e) {
			return e.toString();
		} finally {
			sb = null;
		}
	}

	@Override
	public void filterDecode(InputStream in) throws IOException {
		// Reads fields in the order filterEncode writes them: name, byte count, then that many
		// content bytes into the buffer.
		String fileName = SerializeCodecs.decodeString(in);
		long totalBytes = SerializeCodecs.decodeLong(in);
		this.setFile(fileName, in, totalBytes);
	}

	@Override
	public final void deserialize(InputStream in) throws IOException {
		StreamSerializable.GZIP.deserialize(this, in);

	}

	@Override
	public void filterEncode(OutputStream out) throws IOException {
		this.validate();
		String fileName = this.getFileName();
		long totalBytes = this.getLength();
		// The name and length go ahead of the content so filterDecode knows how many bytes to
		// take.
		SerializeCodecs.encodeString(fileName, out);
		SerializeCodecs.encodeLong(totalBytes, out);
		InputStream in = null;
		try {
			in = this.getInputStream();
			IOUtil.copyStreamFixedLength(in, out, totalBytes);
		} finally {
			ObjectFinalizer.close(in);
		}
	}

	@Override
	public final void serialize(OutputStream out) throws IOException {
		StreamSerializable.GZIP.serialize(this, out);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		// The default fields go out first, then the GZIP-framed content through serialize.
		// readObject reads them back in the same order.
		out.defaultWriteObject();
		this.serialize(out);
		checkFinalize = true;
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		this.deserialize(in);
		this.initialize(true);
	}
}
