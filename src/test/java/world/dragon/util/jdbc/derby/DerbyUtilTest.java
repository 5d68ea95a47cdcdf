/*
 * Tests DerbyUtil against in-memory Derby databases. The first test opens a connection delegate on
 * memory:derby1 and checks the DUAL table. It then creates, lists and drops a table, swaps the
 * connection for a new one, and expects an unknown system query to fail with FilteredException.
 * The second test registers a DerbySQLExceptionFilter itself and uses it to turn a failed query's
 * SQLException into a FilteredException. Each test calls LibraryStart.start() first and drops its
 * database afterwards, so the names derby1 and derby2 can be reused.
 */
package world.dragon.util.jdbc.derby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.lang.FilteredException;
import world.dragon.util.jdbc.DerbyMemory;

public class DerbyUtilTest {
	/** a scratch database with DUAL, table list, counts and drop. */
	@Test
	public void scratchDatabase() throws Exception {
		LibraryStart.start();
		DerbyConnectionDelegate delegate = DerbyUtil.getDelegate("memory:derby1");
		try {
			Connection conn = delegate.getConnection();
			assertTrue(DerbyUtil.isTableExist(conn, "DUAL"));
			assertEquals(1, DerbyUtil.getTableRecord(conn, "DUAL"));
			DerbyUtil.invokeCustomQuery(conn.createStatement(), "CREATE TABLE ITEMS (ID INTEGER)");
			// getTableNames takes a LIKE-style pattern: "%" lists both tables in the order DUAL,
			// ITEMS, and "IT%" lists only ITEMS.
			assertEquals(Arrays.asList("DUAL", "ITEMS"), DerbyUtil.getTableNames(conn, "%"));
			assertEquals(Arrays.asList("ITEMS"), DerbyUtil.getTableNames(conn, "IT%"));
			assertTrue(DerbyUtil.dropTable(conn, "ITEMS"));
			assertFalse(DerbyUtil.isTableExist(conn, "ITEMS"));
			// refreshConnection hands back a new connection and closes the old one, so conn must
			// not be used after this line.
			Connection again = delegate.refreshConnection();
			assertNotSame(conn, again);
			assertTrue(conn.isClosed());
			assertEquals(1, DerbyUtil.getTableRecord(again, "DUAL"));
			try {
				// A query name that the library does not know is expected to throw
				// FilteredException rather than return.
				DerbyUtil.invokeSystemQuery(again, "no.such.query");
				fail();
			} catch (FilteredException expected) {
			}
		} finally {
			delegate.destroy();
			DerbyMemory.drop("derby1");
		}
	}

	/** The Derby filter has no load hook: a caller registers it. */
	@Test
	public void derbyFilterRegisteredByCaller() throws Exception {
		LibraryStart.start();
		DerbySQLExceptionFilter filter = new DerbySQLExceptionFilter();
		FilteredException.registFilter(filter);
		Connection conn = DerbyMemory.open("derby2");
		SQLException sqe = null;
		try {
			Statement stmt = conn.createStatement();
			stmt.executeQuery("SELECT * FROM MISSING");
		} catch (SQLException e) {
			sqe = e;
		} finally {
			conn.close();
			DerbyMemory.drop("derby2");
		}
		// The filter is called directly on the exception captured above, not through the registry.
		FilteredException fe = filter.filterException(sqe);
		assertEquals(131073, fe.getErrorCode());
		assertEquals(sqe.getMessage().trim(), filter.filterMessage(sqe));
		// An exception that is not an SQLException gives null from the filter.
		assertNull(filter.filterException(new IOException("io")));
	}
}
