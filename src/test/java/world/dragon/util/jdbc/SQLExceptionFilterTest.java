/*
 * Checks the MySQL, Oracle and SQL Server 2005 exception filters: each turns an SQLException into
 * a FilteredException with an error code and a trimmed message, and returns null for other
 * exceptions. The first test empties FilteredException's static filter map through reflection,
 * loads one vendor filter at a time and goes through ExceptionGW, then restores the saved map in
 * finally so later tests see the filters the start registered.
 */
package world.dragon.util.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.FilteredException;

public class SQLExceptionFilterTest {
	/** the start names no vendor filter; the one a caller loads answers alone, with its own codes. */
	@Test
	@SuppressWarnings("unchecked")
	public void vendorFilterLoadedAlone() throws Exception {
		LibraryStart.start();
		for (Class<?> type : new Class<?>[] { MySQLExceptionFilter.class, OracleSQLExceptionFilter.class, MSSql2005ExceptionFilter.class }) {
			// The manifest read at start is expected to hold no attributes under any vendor
			// filter's class name.
			assertNull(type.getName(), LibraryStart.readManifest().getAttributes(type.getName()));
		}
		Field field = FilteredException.class.getDeclaredField("hash");
		field.setAccessible(true);
		// The private static hash field holds the registered filters; a copy is kept because the
		// test clears it.
		Map<Object, Object> filters = (Map<Object, Object>) field.get(null);
		Map<Object, Object> kept = new LinkedHashMap<Object, Object>(filters);
		try {
			filters.clear();
			MySQLExceptionFilter.load(null);
			// MySQL code 1062 is expected to map to 131075, and the Oracle message loses its ORA-
			// prefix before the colon.
			assertEquals(131075, filtered(new SQLException("Duplicate entry", "23000", 1062)).getErrorCode());
			filters.clear();
			OracleSQLExceptionFilter.load(null);
			assertTrue(filtered(new SQLException("ORA-00942: table or view does not exist")).getRootMessage().startsWith("table or view does not exist:"));
			filters.clear();
			MSSql2005ExceptionFilter.load(null);
			FilteredException fe = filtered(new SQLException(" Invalid object name 'x'. ", "S0002", 208));
			assertEquals(131073, fe.getErrorCode());
			assertTrue(fe.getRootMessage().startsWith("Invalid object name 'x'.:"));
		} finally {
			filters.clear();
			filters.putAll(kept);
		}
	}

	/**
	 * Returns the FilteredException that ExceptionGW throws for e, or null if nothing is thrown.
	 */
	static FilteredException filtered(SQLException e) {
		try {
			ExceptionGW.filterThrowable("caller", e);
		} catch (FilteredException fe) {
			return fe;
		}
		return null;
	}

	@Test
	public void vendorCodesAndMessages() throws Exception {
		LibraryStart.start();
		// A duplicate entry (1062) gives 131075 with the unique.constraint.error text; a missing
		// table (1146) gives 131073 and keeps 1146 in the message.
		SQLException dup = new SQLException("Duplicate entry 'a' for key 'PRIMARY'", "23000", 1062);
		FilteredException fe = new MySQLExceptionFilter().filterException(dup);
		assertEquals(131075, fe.getErrorCode());
		assertTrue(fe.getRootMessage().contains("unique.constraint.error"));
		fe = new MySQLExceptionFilter().filterException(new SQLException("Table 'x' doesn't exist", "42S02", 1146));
		assertEquals(131073, fe.getErrorCode());
		assertTrue(fe.getRootMessage().contains("1146"));

		// Both ORA-00942: prefixes and the trailing ORA-06512 part are removed, leaving only the
		// text; a message without them is only trimmed.
		SQLException ora = new SQLException("ORA-00942: ORA-00942: table or view does not exist ORA-06512: at line 1", "42000", 942);
		fe = new OracleSQLExceptionFilter().filterException(ora);
		assertEquals(131073, fe.getErrorCode());
		assertEquals("table or view does not exist", new OracleSQLExceptionFilter().filterMessage(ora).trim());
		assertEquals("plain", new OracleSQLExceptionFilter().filterMessage(new SQLException(" plain ")));

		// The blanks around the SQL Server message are trimmed before the colon that follows it.
		fe = new MSSql2005ExceptionFilter().filterException(new SQLException(" Invalid object name 'x'. ", "S0002", 208));
		assertEquals(131073, fe.getErrorCode());
		assertTrue(fe.getRootMessage().startsWith("Invalid object name 'x'.:"));

		IOException io = new IOException("io");
		assertNull(new MySQLExceptionFilter().filterException(io));
		assertNull(new OracleSQLExceptionFilter().filterException(io));
		assertNull(new MSSql2005ExceptionFilter().filterException(io));
	}
}
