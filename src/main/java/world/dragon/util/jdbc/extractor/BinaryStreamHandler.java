/*
 * Reads binary columns from CallableStatement and ResultSet into an IFile and binds binary values
 * to PreparedStatement parameters. For each of the three paths it chooses between a byte array, a
 * Blob read in chunks, or a stream. The choice is packed into the status bit field, which the
 * validation method builds from the five member flags. Each extract or set method masks out its
 * own bits and switches on the combination. Streams opened along the way are closed in finally,
 * and failures are rethrown as SQLException.
 */
package world.dragon.util.jdbc.extractor;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import world.dragon.annotation.MemberField;
import world.dragon.annotation.ValidationMethod;
import world.dragon.io.IOUtil;
import world.dragon.io.serialize.StreamDigesterObjectFactory;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.IFile;
import world.dragon.util.jdbc.JdbcAdapterConstant;

public final class BinaryStreamHandler extends AbstractStreamHandler {

	/**
	 * Bits 0-1 select the CallableStatement path, bits 2-3 the ResultSet path and bit 4 the
	 * PreparedStatement path; the masks below isolate each group.
	 */
	private static final int EXTRACT_CS_USE_BLOB = 0x0001;
	private static final int EXTRACT_CS_USE_BYTE_STREAM = 0x0002;

	private static final int EXTRACT_RS_USE_BLOB = 0x004;
	private static final int EXTRACT_RS_USE_BYTE_STREAM = 0x0008;

	private static final int EXTRACT_CS_MASK = 0x0003;
	private static final int EXTRACT_RS_MASK = 0x000c;

	private static final int SET_PS_USE_BYTE_STREAM = 0x0010;
	private static final int SET_MASK = 0x0010;

	/**
	 * Each CASE value is one masked combination: BLOB means the Blob flag is set, VOID that it is
	 * not, and STREAM or ARRAY whether the byte-stream flag is set. With the default flags the CS
	 * part is 3, the RS part 8 and the PS part 16, so status is 27.
	 */
	private static final int CASE_CS_BLOB_STREAM = EXTRACT_CS_USE_BLOB | EXTRACT_CS_USE_BYTE_STREAM;
	private static final int CASE_CS_VOID_STREAM = 0x0000 | EXTRACT_CS_USE_BYTE_STREAM;
	private static final int CASE_CS_BLOB_ARRAY = EXTRACT_CS_USE_BLOB | 0x0000;
	private static final int CASE_CS_VOID_ARRAY = 0x0000 | 0x0000;
	private static final int CASE_RS_BLOB_STREAM = EXTRACT_RS_USE_BLOB | EXTRACT_RS_USE_BYTE_STREAM;
	private static final int CASE_RS_VOID_STREAM = 0x0000 | EXTRACT_RS_USE_BYTE_STREAM;
	private static final int CASE_RS_BLOB_ARRAY = EXTRACT_RS_USE_BLOB | 0x0000;
	private static final int CASE_RS_VOID_ARRAY = 0x0000 | 0x0000;
	private static final int CASE_PS_STREAM = SET_PS_USE_BYTE_STREAM | 0x0000;
	private static final int CASE_PS_ARRAY = 0x0000 | 0x0000;

	@Override
	public final Object extractCallableStatement(final CallableStatement cs, final int index, final int type)
			throws SQLException {
		IFile value = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			value = StreamDigesterObjectFactory.getFileInstance();
			// Masking with 3 gives values 0 to 3, matching the four CS cases.
			switch (status & EXTRACT_CS_MASK) {
			case CASE_CS_VOID_ARRAY: {
				final byte[] bytes = cs.getBytes(index);
				value.setFile("temp", bytes);
				if (JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(
							ResourceContext.getBundledMessage("extract.binary.stream.from.cs",
									String.valueOf(cs), String.valueOf(index), String.valueOf(value)));
				}
				break;
			}
			case CASE_CS_BLOB_ARRAY: {
				out = value.setTempFile("temp", false);
				final Blob blob = cs.getBlob(index);

				final long length = blob.length();
				// Blobの位置は1始まり
				for (long position = 1; position <= length; position += 10240) {
					final long remain = length - position + 1;
					final int size = remain > 10240 ? 10240 : (int) remain;
					final byte[] get = blob.getBytes(position, size);
					out.write(get);
				}
				if (JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(
							ResourceContext.getBundledMessage("extract.binary.stream.from.cs",
									String.valueOf(cs), String.valueOf(index), String.valueOf(value)));
				}
				break;
			}
			case CASE_CS_VOID_STREAM: {
				// Validation rejects this combination at setup; this keeps the same rule at
				// extract time.
				throw new RuntimeException("illegal cs status: void - stream");
			}
			case CASE_CS_BLOB_STREAM: {
				final Blob blob = cs.getBlob(index);
				in = blob.getBinaryStream();
				// Unlike the array case, the data is handed over as the Blob's stream together
				// with Blob.length.
				value.setFile("temp", in, blob.length());
				if (JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(
							ResourceContext.getBundledMessage("extract.binary.stream.from.cs",
									String.valueOf(cs), String.valueOf(index), String.valueOf(value)));
				}
				break;
			}
			}
		} catch (Throwable thw) {
			// For an SQL NULL column the failure is swallowed and the file instance created above
			// is returned as is; any other failure becomes an SQLException.
			if (cs.wasNull()) {
				return value;
			}
			throw new SQLException(thw);
		} finally {
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}
		return value;
	}

	@Override
	public final Object extractResultSet(final ResultSet rs, final int index, final int type) throws SQLException {
		IFile value = null;
		OutputStream out = null;
		InputStream in = null;
		try {
			value = StreamDigesterObjectFactory.getFileInstance();
			switch (status & EXTRACT_RS_MASK) {
			case CASE_RS_VOID_ARRAY: {
				final byte[] bytes = rs.getBytes(index);
				value.setFile("temp", bytes);
				if (JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(
							ResourceContext.getBundledMessage("extract.binary.stream.from.cs",
									String.valueOf(rs), String.valueOf(index), String.valueOf(value)));
				}
				break;
			}
			case CASE_RS_BLOB_ARRAY: {
				out = value.setTempFile("temp", false);
				final Blob blob = rs.getBlob(index);

				final long length = blob.length();
				// Blobの位置は1始まり
				for (long position = 1; position <= length; position += 10240) {
					final long remain = length - position + 1;
					final int size = remain > 10240 ? 10240 : (int) remain;
					final byte[] get = blob.getBytes(position, size);
					out.write(get);
				}
				if (JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(
							ResourceContext.getBundledMessage("extract.binary.stream.from.cs",
									String.valueOf(rs), String.valueOf(index), String.valueOf(value)));
				}
				break;
			}
			case CASE_RS_VOID_STREAM: {
				in = rs.getBinaryStream(index);
				// A plain ResultSet stream has no known length here, so -1 is passed.
				value.setFile("temp", in, -1L);
				if (JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(
							ResourceContext.getBundledMessage("extract.binary.stream.from.cs",
									String.valueOf(rs), String.valueOf(index), String.valueOf(value)));
				}
				break;
			}
			case CASE_RS_BLOB_STREAM: {
				final Blob blob = rs.getBlob(index);
				in = blob.getBinaryStream();
				value.setFile("temp", in, blob.length());
				if (JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(
							ResourceContext.getBundledMessage("extract.binary.stream.from.cs",
									String.valueOf(rs), String.valueOf(index), String.valueOf(value)));
				}
				break;
			}
			}
		} catch (Throwable thw) {
			if (rs.wasNull()) {
				return value;
			}
			throw new SQLException(thw);
		} finally {
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}
		return value;
	}

	@Override
	public final void setStatement(final PreparedStatement stmt, final int index, final int type, final Object obj)
			throws SQLException {
		try {
			// Masking with 16 yields only 0 or 16, so one of the two cases matches.
			switch (status & SET_MASK) {
			case CASE_PS_ARRAY: {
				final byte[] bytes = IOUtil.getByteArray(obj, convertor.getBaseCharset());
				stmt.setBytes(index, bytes);
				if (JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(
							ResourceContext.getBundledMessage("set.byte.array", String.valueOf(stmt),
									String.valueOf(index), String.valueOf(obj)));
				}
				break;
			}
			case CASE_PS_STREAM: {
				final InputStream in = IOUtil.getStream(obj, convertor.getBaseCharset());
				// The length passed is whatever available() reports for the stream from IOUtil.
				stmt.setBinaryStream(index, in, in.available());
				if (JdbcAdapterConstant.isDebugEcho()) {
					CommonLogGW.info(
							ResourceContext.getBundledMessage("set.byte.stream", String.valueOf(stmt),
									String.valueOf(index), String.valueOf(obj)));
				}
				break;
			}
			default:
				throw new RuntimeException("unknown PreparedStatement status:" + Integer.toBinaryString(status));
			}
		} catch (Exception e) {
			e.printStackTrace();
			CommonLogGW.error(ResourceContext.getBundledMessage("set.character.stream.error", String.valueOf(stmt),
					String.valueOf(index), String.valueOf(obj)), e);
			throw new SQLException(e);
		}
	}

	@Override
	public int getType() {
		return 8;
	}

	int status = 0;

	@ValidationMethod
	private final void validateCharacterStreamHandler() {
		// Bits are ORed into status, which starts at 0; the switch then rejects the CS combination
		// of stream without Blob, since extractCallableStatement has no plain-stream path for it.
		status |= (usingBlobOverCS ? EXTRACT_CS_USE_BLOB : 0);
		status |= (usingByteStreamOverCS ? EXTRACT_CS_USE_BYTE_STREAM : 0);

		status |= (usingBlobOverRS ? EXTRACT_RS_USE_BLOB : 0);
		status |= (usingByteStreamOverRS ? EXTRACT_RS_USE_BYTE_STREAM : 0);

		status |= (usingByteStreamOverPS ? SET_PS_USE_BYTE_STREAM : 0);
		switch (status & EXTRACT_CS_MASK) {
		case CASE_CS_VOID_STREAM: {
			throw new RuntimeException("illegal cs status: void - stream");
		}
		}
	}

	/**
	 * Member flags read by the validation method; the defaults give Blob-backed streams for
	 * CallableStatement, plain streams for ResultSet and streams for PreparedStatement.
	 */
	@MemberField
	boolean usingBlobOverCS = true;
	@MemberField
	boolean usingByteStreamOverCS = true;
	@MemberField
	boolean usingBlobOverRS = false;
	@MemberField
	boolean usingByteStreamOverRS = true;
	@MemberField
	boolean usingByteStreamOverPS = true;

}
