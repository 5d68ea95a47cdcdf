/*
 * Digester for file-like values: IFile objects, java.io.File and any InputStream. Encoding wraps a
 * File or stream in an IFile from StreamDigesterObjectFactory, serializes it, and closes that
 * wrapper afterwards. An IFile passed in is serialized as is and left open. Decoding fills an
 * IFile from the same factory, and JSON writes the content as a quoted Base64 string.
 */
package world.dragon.io.serialize;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.util.IFile;
import world.dragon.util.StringUtils;
import world.dragon.util.encode.Base64Delegate;

/**
 * 文件对象的Digester
 */
public final class FileDigester extends IDigester<Object> {

	public FileDigester() {
		super(11, 16);
	}

	@Override
	public final Object decode(InputStream in) throws IOException {
		IFile file = StreamDigesterObjectFactory.getFileInstance();
		file.deserialize(in);
		return file;
	}

	@Override
	public final void encode(OutputStream out, Object obj) throws IOException {
		IFile file = null;
		boolean dispose = false;
		try {
			if (obj instanceof IFile) {
				file = (IFile) obj;
			} else if (obj instanceof File) {
				file = StreamDigesterObjectFactory.getFileInstance();
				file.setFile((File) obj);
				dispose = true;
			} else if (obj instanceof InputStream) {
				file = StreamDigesterObjectFactory.getFileInstance();
				file.setFile("stream", (InputStream) obj, -1);
				dispose = true;
			} else {
				// Unsupported types and null go to ExceptionGW.filterMessage. The return then
				// keeps a null file from being serialized.
				ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
						"invalid.file.digester.target",
						obj == null ? "NULL" : obj.getClass().getName(),
						String.valueOf(obj)));
				return;
			}
			file.serialize(out);
		} finally {
			if (dispose) {
				ObjectFinalizer.close(file);
			}
		}
	}

	@Override
	public final void json(Writer writer, Object obj) throws IOException {
		if (obj == null) {
			writer.append("null");
			return;
		}
		InputStream in = null;
		try {
			if (obj instanceof IFile) {
				IFile file = (IFile) obj;
				in = file.getInputStream();
			} else if (obj instanceof File) {

				in = new FileInputStream((File) obj);
			} else if (obj instanceof InputStream) {
				in = (InputStream) obj;
			} else {
				throw new SerializeException(StringUtils.getSequenceMappedMessage(
						"invalid.file.digester.target", obj.getClass()
								.getName(), String.valueOf(obj)));
			}
			writer.append('"');
			Base64Delegate.encode(in, writer);
			writer.append('"');
		} finally {
			// The finally closes whichever stream was read, including an InputStream the caller
			// passed in.
			ObjectFinalizer.close(in);
		}
	}

	@Override
	public final boolean accept(Class clazz) {
		// Accepts any subtype of IFile or InputStream, but only File itself.
		return IFile.class.isAssignableFrom(clazz)
				|| clazz == File.class
				|| InputStream.class.isAssignableFrom(clazz);
	}
}
