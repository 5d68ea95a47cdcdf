/*
 * Builds DataSourceDelegate instances from XML and checks the connections they make: auto-commit
 * is off, close goes to the closing handler when one is given and to the driver connection when
 * none is, the charset list re-encodes strings on the way in and out, and statements and result
 * sets left open are closed with the connection.
 */
package world.dragon.util.jdbc.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.lang.FilteredException;
import world.dragon.util.jdbc.CommonJdbcUtil;
import world.dragon.util.jdbc.DerbyMemory;
import world.dragon.util.jdbc.extractor.ColumnValueExtractorContext;

public class DataSourceConnectionTest {
	/**
	 * Reads back the first DataSourceDelegate from a source element with one initial connection,
	 * the embedded Derby driver, the given URL list and charset setting; the tests pass "-" when
	 * they do not check charsets.
	 */
	static DataSourceDelegate delegate(String url, String charsets) throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><source clazz=\"world.dragon.util.jdbc.datasource.DataSourceDelegate\">"
				+ "<initial>1</initial><driver>org.apache.derby.jdbc.EmbeddedDriver</driver><url>" + url + "</url>"
				+ "<charsets>" + charsets + "</charsets></source>";
		return XMLSerializerDelegator.iterateFromStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), DataSourceDelegate.class)[0];
	}

	/** the delegate makes an open DataSourceConnection; closing it goes through the closing handler. */
	@Test
	public void connectionsFromDelegate() throws Exception {
		LibraryStart.start();
		// The first URL names a database that does not exist and lacks create=true, so the
		// connection comes from the second; a list holding only that first URL makes
		// createConnection throw FilteredException.
		DataSourceDelegate source = delegate("jdbc:derby:memory:nosuchdb, " + DerbyMemory.url("datasource"), "-");
		final List<DataSourceConnection> handed = new ArrayList<DataSourceConnection>();
		DataSourceConnection conn = source.createConnection(new DataSourceClosingHandler() {
			public void close(DataSourceConnection target) {
				handed.add(target);
			}
		});
		Connection plain = null;
		try {
			assertSame(source, conn.getSourceDelegate());
			assertFalse(conn.isClosed());
			assertFalse(conn.getAutoCommit());
			CommonJdbcUtil.invokeUpdateQuery(conn, "CREATE TABLE D (ID INTEGER)");
			CommonJdbcUtil.invokeUpdateQuery(conn, "INSERT INTO D VALUES (1)");
			assertEquals(1, CommonJdbcUtil.invokeGetCountQuery(conn, "SELECT COUNT(*) FROM D"));
			conn.commit();
			// With a handler, close passes the connection to it and leaves the driver connection
			// open, and the second connection still sees the committed row.
			conn.close();
			assertEquals(1, handed.size());
			assertSame(conn, handed.get(0));
			assertFalse(conn.getDelegate().isClosed());

			// With a null handler, close shuts both the wrapper and its driver connection.
			plain = source.createConnection(null);
			Connection driverConnection = ((DataSourceConnection) plain).getDelegate();
			assertEquals(1, CommonJdbcUtil.invokeGetCountQuery(plain, "SELECT COUNT(*) FROM D"));
			plain.commit();
			plain.close();
			assertTrue(plain.isClosed());
			assertTrue(driverConnection.isClosed());
		} finally {
			// The handler kept the first driver connection open, so it is closed here before the
			// database is dropped.
			if (conn.getDelegate() != null) {
				conn.getDelegate().close();
			}
			DerbyMemory.drop("datasource");
		}
		try {
			delegate("jdbc:derby:memory:nosuchdb", "-").createConnection(null);
			fail();
		} catch (FilteredException expected) {
		}
	}

	/** a source's charsets apply to a string written through its prepared statement and read through its result set. */
	@Test
	public void charsetsApplyToStatementsAndResultSets() throws Exception {
		LibraryStart.start();
		// With UTF-8,ISO-8859-1,ISO-8859-1, é is stored as its two UTF-8 bytes taken as ISO-8859-1
		// characters, so the raw driver connection reads two characters while the wrapper converts
		// them back to é.
		DataSourceConnection conn = delegate(DerbyMemory.url("charsets"), "UTF-8,ISO-8859-1,ISO-8859-1").createConnection(null);
		try {
			CommonJdbcUtil.invokeUpdateQuery(conn, "CREATE TABLE C (S VARCHAR(20))");
			PreparedStatement ps = conn.prepareStatement("INSERT INTO C VALUES (?)");
			// The extractor is looked up from the statement instance, so the wrapped statement
			// applies the source's charsets.
			ColumnValueExtractorContext.getContext().lookupBaseOnInstance(ps).setStatement(ps, 1, 1, "\u00e9cru");
			ps.executeUpdate();
			ps.close();
			Map<String, Object> stored = new HashMap<String, Object>();
			CommonJdbcUtil.reflectSingleResultSet(conn.getDelegate(), "SELECT S FROM C", stored);
			assertEquals("\u00c3\u00a9cru", stored.get("S"));
			Map<String, Object> read = new HashMap<String, Object>();
			CommonJdbcUtil.reflectSingleResultSet(conn, "SELECT S FROM C", read);
			assertEquals("\u00e9cru", read.get("S"));
		} finally {
			conn.close();
			DerbyMemory.drop("charsets");
		}
	}

	/** a statement and its result set left open are closed when the connection goes back to its closing handler. */
	@Test
	public void unclosedStatementClosedWithConnection() throws Exception {
		LibraryStart.start();
		DataSourceConnection conn = delegate(DerbyMemory.url("trace"), "-").createConnection(new DataSourceClosingHandler() {
			public void close(DataSourceConnection target) {
			}
		});
		try {
			// The handler does nothing, so closing stmt and rs is up to the wrapper's own close;
			// getConnection and getStatement are expected to return the wrappers.
			Statement stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery("VALUES 1");
			conn.close();
			assertTrue(stmt.isClosed());
			assertTrue(rs.isClosed());
			assertSame(conn, stmt.getConnection());
			assertSame(stmt, rs.getStatement());
		} finally {
			// The handler left the driver connection open, so it is closed by hand before the
			// drop.
			conn.getDelegate().close();
			DerbyMemory.drop("trace");
		}
	}
}
