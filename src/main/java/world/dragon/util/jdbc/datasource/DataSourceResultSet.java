/*
 * Wraps a driver ResultSet and forwards each ResultSet call straight to it. Only isClosed,
 * getStatement, unwrap and isWrapperFor involve the wrapper itself. The owning DataSourceStatement
 * is held as the parent, and getStatement hands that wrapper back. Values, streams, LOBs and
 * metadata come from the driver unwrapped. Cursor moves and row updates keep the driver's JDBC
 * rules: indexes start at 1, and updates stay pending until updateRow or insertRow.
 */
package world.dragon.util.jdbc.datasource;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/** the driver's result set handed out by a {@link DataSourceStatement}; the statement's trace closes it. */
public final class DataSourceResultSet extends DataSourceInstance<ResultSet> implements ResultSet {
	/**
	 * The statement wrapper becomes the parent. This uses the two-argument base constructor,
	 * unlike the connection, which also passes its delegate and has no parent.
	 */
	DataSourceResultSet(DataSourceStatement stmt, ResultSet rs) {
		super(stmt, rs);
	}
	/**
	 * Returns the wrapper statement, not the driver's. The cast holds because the constructor only
	 * accepts a DataSourceStatement as parent.
	 */
	public Statement getStatement() throws SQLException {
		return (Statement) parent;
	}
	/**
	 * True when either the wrapper status has left STATE_OPEN or the driver result set reports
	 * closed; the driver is only asked while the status is still open.
	 */
	public boolean isClosed() throws SQLException {
		return getStatus() != STATE_OPEN || getDelegate().isClosed();
	}
	/**
	 * Following JDBC, row 1 is the first row, -1 the last, and 0 moves before the first row. For a
	 * forward-only result set the driver throws.
	 */
	public boolean absolute(int row) throws SQLException {
		return getDelegate().absolute(row);
	}
	/**
	 * Both positioning calls need a scrollable result set and have no effect on an empty one.
	 */
	public void afterLast() throws SQLException {
		getDelegate().afterLast();
	}
	public void beforeFirst() throws SQLException {
		getDelegate().beforeFirst();
	}
	/**
	 * Discards pending updateXxx values on the current row; it must come before updateRow to have
	 * any effect.
	 */
	public void cancelRowUpdates() throws SQLException {
		getDelegate().cancelRowUpdates();
	}
	public void clearWarnings() throws SQLException {
		getDelegate().clearWarnings();
	}
	public void deleteRow() throws SQLException {
		getDelegate().deleteRow();
	}
	/**
	 * Returns the 1-based index of the first column with that label; for example, the first column
	 * gives 1.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		return getDelegate().findColumn(columnLabel);
	}
	public boolean first() throws SQLException {
		return getDelegate().first();
	}
	/**
	 * Array, Blob, Clob and similar objects come back as the driver gives them, with no wrapper.
	 */
	public Array getArray(String columnLabel) throws SQLException {
		return getDelegate().getArray(columnLabel);
	}
	public Array getArray(int columnIndex) throws SQLException {
		return getDelegate().getArray(columnIndex);
	}
	/**
	 * Per JDBC, a returned stream should be read fully before the next getter call, which may
	 * close it.
	 */
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return getDelegate().getAsciiStream(columnLabel);
	}
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return getDelegate().getAsciiStream(columnIndex);
	}
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getDelegate().getBigDecimal(columnLabel);
	}
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return getDelegate().getBigDecimal(columnIndex);
	}
	/**
	 * The scale overloads are deprecated in JDBC; the value is passed through unchanged.
	 */
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return getDelegate().getBigDecimal(columnLabel, scale);
	}
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return getDelegate().getBigDecimal(columnIndex, scale);
	}
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return getDelegate().getBinaryStream(columnLabel);
	}
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return getDelegate().getBinaryStream(columnIndex);
	}
	public Blob getBlob(String columnLabel) throws SQLException {
		return getDelegate().getBlob(columnLabel);
	}
	public Blob getBlob(int columnIndex) throws SQLException {
		return getDelegate().getBlob(columnIndex);
	}
	/**
	 * SQL NULL reads as false here, as 0 for the numeric getters and as null for object getters;
	 * wasNull tells them apart.
	 */
	public boolean getBoolean(String columnLabel) throws SQLException {
		return getDelegate().getBoolean(columnLabel);
	}
	public boolean getBoolean(int columnIndex) throws SQLException {
		return getDelegate().getBoolean(columnIndex);
	}
	public byte getByte(String columnLabel) throws SQLException {
		return getDelegate().getByte(columnLabel);
	}
	public byte getByte(int columnIndex) throws SQLException {
		return getDelegate().getByte(columnIndex);
	}
	public byte[] getBytes(String columnLabel) throws SQLException {
		return getDelegate().getBytes(columnLabel);
	}
	public byte[] getBytes(int columnIndex) throws SQLException {
		return getDelegate().getBytes(columnIndex);
	}
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return getDelegate().getCharacterStream(columnLabel);
	}
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return getDelegate().getCharacterStream(columnIndex);
	}
	public Clob getClob(String columnLabel) throws SQLException {
		return getDelegate().getClob(columnLabel);
	}
	public Clob getClob(int columnIndex) throws SQLException {
		return getDelegate().getClob(columnIndex);
	}
	/**
	 * Updates through the updateXxx methods require CONCUR_UPDATABLE; with CONCUR_READ_ONLY the
	 * driver rejects them.
	 */
	public int getConcurrency() throws SQLException {
		return getDelegate().getConcurrency();
	}
	public String getCursorName() throws SQLException {
		return getDelegate().getCursorName();
	}
	public Date getDate(String columnLabel) throws SQLException {
		return getDelegate().getDate(columnLabel);
	}
	public Date getDate(int columnIndex) throws SQLException {
		return getDelegate().getDate(columnIndex);
	}
	/**
	 * The Calendar supplies the time zone used to build the value when the database stores none.
	 */
	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return getDelegate().getDate(columnLabel, cal);
	}
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return getDelegate().getDate(columnIndex, cal);
	}
	public double getDouble(String columnLabel) throws SQLException {
		return getDelegate().getDouble(columnLabel);
	}
	public double getDouble(int columnIndex) throws SQLException {
		return getDelegate().getDouble(columnIndex);
	}
	/**
	 * Fetch direction and size are hints to the driver; the wrapper stores neither.
	 */
	public int getFetchDirection() throws SQLException {
		return getDelegate().getFetchDirection();
	}
	public int getFetchSize() throws SQLException {
		return getDelegate().getFetchSize();
	}
	public float getFloat(String columnLabel) throws SQLException {
		return getDelegate().getFloat(columnLabel);
	}
	public float getFloat(int columnIndex) throws SQLException {
		return getDelegate().getFloat(columnIndex);
	}
	public int getHoldability() throws SQLException {
		return getDelegate().getHoldability();
	}
	/**
	 * NULL gives 0, so a 0 result alone does not show whether the column was empty.
	 */
	public int getInt(String columnLabel) throws SQLException {
		return getDelegate().getInt(columnLabel);
	}
	public int getInt(int columnIndex) throws SQLException {
		return getDelegate().getInt(columnIndex);
	}
	public long getLong(String columnLabel) throws SQLException {
		return getDelegate().getLong(columnLabel);
	}
	public long getLong(int columnIndex) throws SQLException {
		return getDelegate().getLong(columnIndex);
	}
	/**
	 * Driver metadata, unwrapped; column numbers in it are 1-based too.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return getDelegate().getMetaData();
	}
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return getDelegate().getNCharacterStream(columnLabel);
	}
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return getDelegate().getNCharacterStream(columnIndex);
	}
	public NClob getNClob(String columnLabel) throws SQLException {
		return getDelegate().getNClob(columnLabel);
	}
	public NClob getNClob(int columnIndex) throws SQLException {
		return getDelegate().getNClob(columnIndex);
	}
	public String getNString(String columnLabel) throws SQLException {
		return getDelegate().getNString(columnLabel);
	}
	public String getNString(int columnIndex) throws SQLException {
		return getDelegate().getNString(columnIndex);
	}
	/**
	 * The Java type follows the driver's default mapping for the column's SQL type.
	 */
	public Object getObject(String columnLabel) throws SQLException {
		return getDelegate().getObject(columnLabel);
	}
	public Object getObject(int columnIndex) throws SQLException {
		return getDelegate().getObject(columnIndex);
	}
	/**
	 * The Class overloads ask the driver for a conversion to exactly that type; if it is
	 * unsupported, the driver throws.
	 */
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return getDelegate().getObject(columnLabel, type);
	}
	/**
	 * The map overloads use the given type map for user-defined types instead of the connection's.
	 */
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return getDelegate().getObject(columnLabel, map);
	}
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return getDelegate().getObject(columnIndex, type);
	}
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return getDelegate().getObject(columnIndex, map);
	}
	public Ref getRef(String columnLabel) throws SQLException {
		return getDelegate().getRef(columnLabel);
	}
	public Ref getRef(int columnIndex) throws SQLException {
		return getDelegate().getRef(columnIndex);
	}
	/**
	 * 1-based row number, or 0 when there is no current row.
	 */
	public int getRow() throws SQLException {
		return getDelegate().getRow();
	}
	public RowId getRowId(String columnLabel) throws SQLException {
		return getDelegate().getRowId(columnLabel);
	}
	public RowId getRowId(int columnIndex) throws SQLException {
		return getDelegate().getRowId(columnIndex);
	}
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return getDelegate().getSQLXML(columnLabel);
	}
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return getDelegate().getSQLXML(columnIndex);
	}
	public short getShort(String columnLabel) throws SQLException {
		return getDelegate().getShort(columnLabel);
	}
	public short getShort(int columnIndex) throws SQLException {
		return getDelegate().getShort(columnIndex);
	}
	/**
	 * The string getters also return null for SQL NULL.
	 */
	public String getString(String columnLabel) throws SQLException {
		return getDelegate().getString(columnLabel);
	}
	public String getString(int columnIndex) throws SQLException {
		return getDelegate().getString(columnIndex);
	}
	public Time getTime(String columnLabel) throws SQLException {
		return getDelegate().getTime(columnLabel);
	}
	public Time getTime(int columnIndex) throws SQLException {
		return getDelegate().getTime(columnIndex);
	}
	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return getDelegate().getTime(columnLabel, cal);
	}
	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return getDelegate().getTime(columnIndex, cal);
	}
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getDelegate().getTimestamp(columnLabel);
	}
	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return getDelegate().getTimestamp(columnIndex);
	}
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return getDelegate().getTimestamp(columnLabel, cal);
	}
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return getDelegate().getTimestamp(columnIndex, cal);
	}
	public int getType() throws SQLException {
		return getDelegate().getType();
	}
	public URL getURL(String columnLabel) throws SQLException {
		return getDelegate().getURL(columnLabel);
	}
	public URL getURL(int columnIndex) throws SQLException {
		return getDelegate().getURL(columnIndex);
	}
	/**
	 * getUnicodeStream is deprecated in JDBC and forwarded unchanged.
	 */
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return getDelegate().getUnicodeStream(columnLabel);
	}
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return getDelegate().getUnicodeStream(columnIndex);
	}
	/**
	 * The warning chain belongs to the driver result set; JDBC clears it as each new row is read.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return getDelegate().getWarnings();
	}
	/**
	 * Valid only while on the insert row, after moveToInsertRow and the updateXxx calls that fill
	 * it.
	 */
	public void insertRow() throws SQLException {
		getDelegate().insertRow();
	}
	/**
	 * Position checks return false for an empty result set.
	 */
	public boolean isAfterLast() throws SQLException {
		return getDelegate().isAfterLast();
	}
	public boolean isBeforeFirst() throws SQLException {
		return getDelegate().isBeforeFirst();
	}
	public boolean isFirst() throws SQLException {
		return getDelegate().isFirst();
	}
	public boolean isLast() throws SQLException {
		return getDelegate().isLast();
	}
	public boolean last() throws SQLException {
		return getDelegate().last();
	}
	/**
	 * Leaves the insert row and returns to the row that was current before moveToInsertRow.
	 */
	public void moveToCurrentRow() throws SQLException {
		getDelegate().moveToCurrentRow();
	}
	public void moveToInsertRow() throws SQLException {
		getDelegate().moveToInsertRow();
	}
	/**
	 * The cursor starts before the first row, so the first call moves to row 1; false means it
	 * moved past the last row.
	 */
	public boolean next() throws SQLException {
		return getDelegate().next();
	}
	public boolean previous() throws SQLException {
		return getDelegate().previous();
	}
	public void refreshRow() throws SQLException {
		getDelegate().refreshRow();
	}
	/**
	 * relative(0) is valid and keeps the row; relative(-1) acts like previous.
	 */
	public boolean relative(int rows) throws SQLException {
		return getDelegate().relative(rows);
	}
	/**
	 * Whether a deleted, inserted or updated row can be detected depends on the driver and the
	 * result set type.
	 */
	public boolean rowDeleted() throws SQLException {
		return getDelegate().rowDeleted();
	}
	public boolean rowInserted() throws SQLException {
		return getDelegate().rowInserted();
	}
	public boolean rowUpdated() throws SQLException {
		return getDelegate().rowUpdated();
	}
	public void setFetchDirection(int direction) throws SQLException {
		getDelegate().setFetchDirection(direction);
	}
	/**
	 * 0 lets the driver choose the fetch size.
	 */
	public void setFetchSize(int rows) throws SQLException {
		getDelegate().setFetchSize(rows);
	}
	/**
	 * updateXxx changes only the current row or the insert row in the result set. The database is
	 * unchanged until updateRow or insertRow.
	 */
	public void updateArray(String columnLabel, Array x) throws SQLException {
		getDelegate().updateArray(columnLabel, x);
	}
	public void updateArray(int columnIndex, Array x) throws SQLException {
		getDelegate().updateArray(columnIndex, x);
	}
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		getDelegate().updateAsciiStream(columnLabel, x);
	}
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		getDelegate().updateAsciiStream(columnIndex, x);
	}
	/**
	 * The int-length and long-length overloads each reach the matching driver overload unchanged.
	 */
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		getDelegate().updateAsciiStream(columnLabel, x, length);
	}
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		getDelegate().updateAsciiStream(columnLabel, x, length);
	}
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		getDelegate().updateAsciiStream(columnIndex, x, length);
	}
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		getDelegate().updateAsciiStream(columnIndex, x, length);
	}
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		getDelegate().updateBigDecimal(columnLabel, x);
	}
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		getDelegate().updateBigDecimal(columnIndex, x);
	}
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		getDelegate().updateBinaryStream(columnLabel, x);
	}
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		getDelegate().updateBinaryStream(columnIndex, x);
	}
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		getDelegate().updateBinaryStream(columnLabel, x, length);
	}
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		getDelegate().updateBinaryStream(columnLabel, x, length);
	}
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		getDelegate().updateBinaryStream(columnIndex, x, length);
	}
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		getDelegate().updateBinaryStream(columnIndex, x, length);
	}
	/**
	 * The InputStream and Reader forms without length read until the stream ends.
	 */
	public void updateBlob(String columnLabel, InputStream x) throws SQLException {
		getDelegate().updateBlob(columnLabel, x);
	}
	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		getDelegate().updateBlob(columnLabel, x);
	}
	public void updateBlob(int columnIndex, InputStream x) throws SQLException {
		getDelegate().updateBlob(columnIndex, x);
	}
	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		getDelegate().updateBlob(columnIndex, x);
	}
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException {
		getDelegate().updateBlob(columnLabel, x, length);
	}
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException {
		getDelegate().updateBlob(columnIndex, x, length);
	}
	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		getDelegate().updateBoolean(columnLabel, x);
	}
	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		getDelegate().updateBoolean(columnIndex, x);
	}
	public void updateByte(String columnLabel, byte x) throws SQLException {
		getDelegate().updateByte(columnLabel, x);
	}
	public void updateByte(int columnIndex, byte x) throws SQLException {
		getDelegate().updateByte(columnIndex, x);
	}
	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		getDelegate().updateBytes(columnLabel, x);
	}
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		getDelegate().updateBytes(columnIndex, x);
	}
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		getDelegate().updateCharacterStream(columnLabel, reader);
	}
	public void updateCharacterStream(int columnIndex, Reader reader) throws SQLException {
		getDelegate().updateCharacterStream(columnIndex, reader);
	}
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		getDelegate().updateCharacterStream(columnLabel, reader, length);
	}
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		getDelegate().updateCharacterStream(columnLabel, reader, length);
	}
	public void updateCharacterStream(int columnIndex, Reader reader, int length) throws SQLException {
		getDelegate().updateCharacterStream(columnIndex, reader, length);
	}
	public void updateCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
		getDelegate().updateCharacterStream(columnIndex, reader, length);
	}
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		getDelegate().updateClob(columnLabel, reader);
	}
	public void updateClob(String columnLabel, Clob x) throws SQLException {
		getDelegate().updateClob(columnLabel, x);
	}
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		getDelegate().updateClob(columnIndex, reader);
	}
	public void updateClob(int columnIndex, Clob x) throws SQLException {
		getDelegate().updateClob(columnIndex, x);
	}
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		getDelegate().updateClob(columnLabel, reader, length);
	}
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		getDelegate().updateClob(columnIndex, reader, length);
	}
	public void updateDate(String columnLabel, Date x) throws SQLException {
		getDelegate().updateDate(columnLabel, x);
	}
	public void updateDate(int columnIndex, Date x) throws SQLException {
		getDelegate().updateDate(columnIndex, x);
	}
	public void updateDouble(String columnLabel, double x) throws SQLException {
		getDelegate().updateDouble(columnLabel, x);
	}
	public void updateDouble(int columnIndex, double x) throws SQLException {
		getDelegate().updateDouble(columnIndex, x);
	}
	public void updateFloat(String columnLabel, float x) throws SQLException {
		getDelegate().updateFloat(columnLabel, x);
	}
	public void updateFloat(int columnIndex, float x) throws SQLException {
		getDelegate().updateFloat(columnIndex, x);
	}
	public void updateInt(String columnLabel, int x) throws SQLException {
		getDelegate().updateInt(columnLabel, x);
	}
	public void updateInt(int columnIndex, int x) throws SQLException {
		getDelegate().updateInt(columnIndex, x);
	}
	public void updateLong(String columnLabel, long x) throws SQLException {
		getDelegate().updateLong(columnLabel, x);
	}
	public void updateLong(int columnIndex, long x) throws SQLException {
		getDelegate().updateLong(columnIndex, x);
	}
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		getDelegate().updateNCharacterStream(columnLabel, reader);
	}
	public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
		getDelegate().updateNCharacterStream(columnIndex, reader);
	}
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		getDelegate().updateNCharacterStream(columnLabel, reader, length);
	}
	public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
		getDelegate().updateNCharacterStream(columnIndex, reader, length);
	}
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		getDelegate().updateNClob(columnLabel, reader);
	}
	public void updateNClob(String columnLabel, NClob x) throws SQLException {
		getDelegate().updateNClob(columnLabel, x);
	}
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		getDelegate().updateNClob(columnIndex, reader);
	}
	public void updateNClob(int columnIndex, NClob x) throws SQLException {
		getDelegate().updateNClob(columnIndex, x);
	}
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		getDelegate().updateNClob(columnLabel, reader, length);
	}
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		getDelegate().updateNClob(columnIndex, reader, length);
	}
	public void updateNString(String columnLabel, String x) throws SQLException {
		getDelegate().updateNString(columnLabel, x);
	}
	public void updateNString(int columnIndex, String x) throws SQLException {
		getDelegate().updateNString(columnIndex, x);
	}
	/**
	 * Sets the column to SQL NULL in the pending row.
	 */
	public void updateNull(String columnLabel) throws SQLException {
		getDelegate().updateNull(columnLabel);
	}
	public void updateNull(int columnIndex) throws SQLException {
		getDelegate().updateNull(columnIndex);
	}
	public void updateObject(String columnLabel, Object x) throws SQLException {
		getDelegate().updateObject(columnLabel, x);
	}
	public void updateObject(int columnIndex, Object x) throws SQLException {
		getDelegate().updateObject(columnIndex, x);
	}
	/**
	 * scaleOrLength is the number of decimal places for BigDecimal values and the length for
	 * streams and readers.
	 */
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		getDelegate().updateObject(columnLabel, x, scaleOrLength);
	}
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		getDelegate().updateObject(columnIndex, x, scaleOrLength);
	}
	public void updateRef(String columnLabel, Ref x) throws SQLException {
		getDelegate().updateRef(columnLabel, x);
	}
	public void updateRef(int columnIndex, Ref x) throws SQLException {
		getDelegate().updateRef(columnIndex, x);
	}
	/**
	 * Writes the pending updates of the current row to the database; JDBC does not allow this
	 * while on the insert row.
	 */
	public void updateRow() throws SQLException {
		getDelegate().updateRow();
	}
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		getDelegate().updateRowId(columnLabel, x);
	}
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		getDelegate().updateRowId(columnIndex, x);
	}
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException {
		getDelegate().updateSQLXML(columnLabel, x);
	}
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException {
		getDelegate().updateSQLXML(columnIndex, x);
	}
	public void updateShort(String columnLabel, short x) throws SQLException {
		getDelegate().updateShort(columnLabel, x);
	}
	public void updateShort(int columnIndex, short x) throws SQLException {
		getDelegate().updateShort(columnIndex, x);
	}
	public void updateString(String columnLabel, String x) throws SQLException {
		getDelegate().updateString(columnLabel, x);
	}
	public void updateString(int columnIndex, String x) throws SQLException {
		getDelegate().updateString(columnIndex, x);
	}
	public void updateTime(String columnLabel, Time x) throws SQLException {
		getDelegate().updateTime(columnLabel, x);
	}
	public void updateTime(int columnIndex, Time x) throws SQLException {
		getDelegate().updateTime(columnIndex, x);
	}
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		getDelegate().updateTimestamp(columnLabel, x);
	}
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		getDelegate().updateTimestamp(columnIndex, x);
	}
	/**
	 * Reports only on the last column read by a getter, so it must be called right after that
	 * getter.
	 */
	public boolean wasNull() throws SQLException {
		return getDelegate().wasNull();
	}
	/**
	 * Any interface this wrapper implements, ResultSet included, returns the wrapper itself; other
	 * types are unwrapped by the driver.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(this) ? iface.cast(this) : getDelegate().unwrap(iface);
	}
	/**
	 * Matches unwrap: true for anything this wrapper implements, otherwise the driver decides.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || getDelegate().isWrapperFor(iface);
	}
}
