/*
 * Wraps a driver Connection and forwards the Connection calls to it. The statement-creating
 * methods return DataSourceStatement wrappers that carry this connection as their parent, while
 * metadata, LOBs, savepoints and similar results come back unwrapped. Closing is routed through
 * delegateClose, which either takes the base class path or hands the wrapper to a
 * DataSourceClosingHandler. isClosed combines the wrapper's own status with the driver's.
 */
package world.dragon.util.jdbc.datasource;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/** the driver's connection made by {@link DataSourceDelegate#createConnection(DataSourceClosingHandler)};
 * closing it goes through the closing handler when there is one. */
public final class DataSourceConnection extends DataSourceInstance<Connection> implements Connection {
	/**
	 * Null means closing falls back to the base class. Otherwise closing is handed to this
	 * handler. Set once in the constructor.
	 */
	final DataSourceClosingHandler handler;

	/**
	 * The parent passed to the base class is null, unlike statements and result sets, which pass
	 * their owning wrapper. innerOpen runs last, after handler is assigned.
	 */
	DataSourceConnection(DataSourceDelegate delegate, Connection conn, DataSourceClosingHandler handler) {
		super(null, delegate, conn);
		this.handler = handler;
		innerOpen();
	}
	@Override
	protected void delegateClose() {
		if (handler == null) {
			super.delegateClose();
		} else {
			handler.close(this);
		}
	}
	/**
	 * The driver statement is created first; if that throws, no wrapper is made. On success the
	 * wrapper takes this connection as its parent.
	 */
	public Statement createStatement() throws SQLException {
		return new DataSourceStatement(this, getDelegate().createStatement());
	}
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return new DataSourceStatement(this, getDelegate().prepareStatement(sql));
	}
	public CallableStatement prepareCall(String sql) throws SQLException {
		return new DataSourceStatement(this, getDelegate().prepareCall(sql));
	}
	public String nativeSQL(String sql) throws SQLException {
		return getDelegate().nativeSQL(sql);
	}
	/**
	 * Transaction settings and commit/rollback go straight to the driver connection; the wrapper
	 * keeps no copy of them.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		getDelegate().setAutoCommit(autoCommit);
	}
	public boolean getAutoCommit() throws SQLException {
		return getDelegate().getAutoCommit();
	}
	public void commit() throws SQLException {
		getDelegate().commit();
	}
	public void rollback() throws SQLException {
		getDelegate().rollback();
	}
	/**
	 * Reports closed when either side is closed. A wrapper whose status has left STATE_OPEN reads
	 * as closed even while the driver connection is still open, and the driver is asked only when
	 * the status is still open.
	 */
	public boolean isClosed() throws SQLException {
		return getStatus() != STATE_OPEN || getDelegate().isClosed();
	}
	/**
	 * Returned as the driver gives it, with no wrapper.
	 */
	public DatabaseMetaData getMetaData() throws SQLException {
		return getDelegate().getMetaData();
	}
	public void setReadOnly(boolean readOnly) throws SQLException {
		getDelegate().setReadOnly(readOnly);
	}
	public boolean isReadOnly() throws SQLException {
		return getDelegate().isReadOnly();
	}
	public void setCatalog(String catalog) throws SQLException {
		getDelegate().setCatalog(catalog);
	}
	public String getCatalog() throws SQLException {
		return getDelegate().getCatalog();
	}
	public void setTransactionIsolation(int level) throws SQLException {
		getDelegate().setTransactionIsolation(level);
	}
	public int getTransactionIsolation() throws SQLException {
		return getDelegate().getTransactionIsolation();
	}
	public SQLWarning getWarnings() throws SQLException {
		return getDelegate().getWarnings();
	}
	public void clearWarnings() throws SQLException {
		getDelegate().clearWarnings();
	}
	/**
	 * resultSetType and resultSetConcurrency are ResultSet constants such as
	 * TYPE_SCROLL_INSENSITIVE and CONCUR_UPDATABLE, passed through unchanged.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return new DataSourceStatement(this, getDelegate().createStatement(resultSetType, resultSetConcurrency));
	}
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return new DataSourceStatement(this, getDelegate().prepareStatement(sql, resultSetType, resultSetConcurrency));
	}
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return new DataSourceStatement(this, getDelegate().prepareCall(sql, resultSetType, resultSetConcurrency));
	}
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return getDelegate().getTypeMap();
	}
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		getDelegate().setTypeMap(map);
	}
	public void setHoldability(int holdability) throws SQLException {
		getDelegate().setHoldability(holdability);
	}
	public int getHoldability() throws SQLException {
		return getDelegate().getHoldability();
	}
	/**
	 * Savepoints are the driver's own objects. Passing one back to rollback(Savepoint) or
	 * releaseSavepoint works because those calls reach the same driver connection.
	 */
	public Savepoint setSavepoint() throws SQLException {
		return getDelegate().setSavepoint();
	}
	public Savepoint setSavepoint(String name) throws SQLException {
		return getDelegate().setSavepoint(name);
	}
	public void rollback(Savepoint savepoint) throws SQLException {
		getDelegate().rollback(savepoint);
	}
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		getDelegate().releaseSavepoint(savepoint);
	}
	/**
	 * resultSetHoldability is HOLD_CURSORS_OVER_COMMIT or CLOSE_CURSORS_AT_COMMIT from ResultSet.
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new DataSourceStatement(this, getDelegate().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new DataSourceStatement(this, getDelegate().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		return new DataSourceStatement(this, getDelegate().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
	}
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return new DataSourceStatement(this, getDelegate().prepareStatement(sql, autoGeneratedKeys));
	}
	/**
	 * Column indexes are 1-based, as everywhere in JDBC; for example, {1} asks for the first
	 * column's generated value.
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return new DataSourceStatement(this, getDelegate().prepareStatement(sql, columnIndexes));
	}
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return new DataSourceStatement(this, getDelegate().prepareStatement(sql, columnNames));
	}
	/**
	 * LOB, XML, array and struct objects are created by the driver and returned unwrapped.
	 */
	public Clob createClob() throws SQLException {
		return getDelegate().createClob();
	}
	public Blob createBlob() throws SQLException {
		return getDelegate().createBlob();
	}
	public NClob createNClob() throws SQLException {
		return getDelegate().createNClob();
	}
	public SQLXML createSQLXML() throws SQLException {
		return getDelegate().createSQLXML();
	}
	/**
	 * timeout is in seconds and 0 means no limit; JDBC requires an SQLException for a negative
	 * value.
	 */
	public boolean isValid(int timeout) throws SQLException {
		return getDelegate().isValid(timeout);
	}
	/**
	 * Failures surface as SQLClientInfoException, which reports per-property failures, rather than
	 * a plain SQLException.
	 */
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		getDelegate().setClientInfo(name, value);
	}
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		getDelegate().setClientInfo(properties);
	}
	public String getClientInfo(String name) throws SQLException {
		return getDelegate().getClientInfo(name);
	}
	public Properties getClientInfo() throws SQLException {
		return getDelegate().getClientInfo();
	}
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return getDelegate().createArrayOf(typeName, elements);
	}
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return getDelegate().createStruct(typeName, attributes);
	}
	public void setSchema(String schema) throws SQLException {
		getDelegate().setSchema(schema);
	}
	public String getSchema() throws SQLException {
		return getDelegate().getSchema();
	}
	/**
	 * Only the driver connection is aborted; the wrapper's status is untouched, so isClosed picks
	 * the abort up only through the driver's own isClosed.
	 */
	public void abort(Executor executor) throws SQLException {
		getDelegate().abort(executor);
	}
	/**
	 * milliseconds of 0 means no network timeout.
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		getDelegate().setNetworkTimeout(executor, milliseconds);
	}
	public int getNetworkTimeout() throws SQLException {
		return getDelegate().getNetworkTimeout();
	}
	/**
	 * Any interface this wrapper implements, such as Connection.class, returns the wrapper itself.
	 * Only other types, for example a driver-specific class, are unwrapped by the driver.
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
