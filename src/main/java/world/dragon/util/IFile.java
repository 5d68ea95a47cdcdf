/*
 * Declares a closeable, serializable file abstraction. Its content can be set from a File, a
 * length-bounded stream, a byte array or a temporary file, optionally with a type string. It can
 * be read back as a stream, dumped to an output or decoded with a charset.
 */
package world.dragon.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import world.dragon.io.StreamSerializable;

public interface IFile extends StreamSerializable, Serializable, Closeable {
	IFile copy() throws IOException;

	void setFileName(String name);

	String getFileName();

	OutputStream setTempFile(String prefix, boolean delete) throws Exception;

	void setFile(File file);

	void setFile(File file, String type);

	void setFile(String type, InputStream input, long len) throws IOException;

	void setFile(String type, byte[] data) throws IOException;

	void setFile(String type, byte[] data, int len) throws IOException;

	boolean renameTo(File newFile);

	long getLength();

	InputStream getInputStream() throws IOException;

	void dumpAsStream(OutputStream output) throws IOException;

	String getBodyAsString(String charset) throws IOException;
}
