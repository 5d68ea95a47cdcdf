package world.dragon.util.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.sql.SQLException;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.lang.FilteredException;

public class SQLExceptionFilterTest {
	/** J35: the start registers the vendor filters, which turn an SQLException into a filtered code and message. */
	@Test
	public void startRegistersSqlFilters() throws Exception {
		LibraryStart.start();
		FilteredException fe = FilteredException.filter("caller", new SQLException("ORA-00001: dup", "23000", 1062));
		assertTrue(fe.getErrorCode() == 131073 || fe.getErrorCode() == 131075);
		assertFalse(fe.getRootMessage(), fe.getRootMessage().startsWith("caller"));
	}

	@Test
	public void vendorCodesAndMessages() throws Exception {
		LibraryStart.start();
		SQLException dup = new SQLException("Duplicate entry 'a' for key 'PRIMARY'", "23000", 1062);
		FilteredException fe = new MySQLExceptionFilter().filterException(dup);
		assertEquals(131075, fe.getErrorCode());
		assertTrue(fe.getRootMessage().contains("unique.constraint.error"));
		fe = new MySQLExceptionFilter().filterException(new SQLException("Table 'x' doesn't exist", "42S02", 1146));
		assertEquals(131073, fe.getErrorCode());
		assertTrue(fe.getRootMessage().contains("1146"));

		SQLException ora = new SQLException("ORA-00942: ORA-00942: table or view does not exist ORA-06512: at line 1", "42000", 942);
		fe = new OracleSQLExceptionFilter().filterException(ora);
		assertEquals(131073, fe.getErrorCode());
		assertEquals("table or view does not exist", new OracleSQLExceptionFilter().filterMessage(ora).trim());
		assertEquals("plain", new OracleSQLExceptionFilter().filterMessage(new SQLException(" plain ")));

		fe = new MSSql2005ExceptionFilter().filterException(new SQLException(" Invalid object name 'x'. ", "S0002", 208));
		assertEquals(131073, fe.getErrorCode());
		assertTrue(fe.getRootMessage().startsWith("Invalid object name 'x'.:"));

		IOException io = new IOException("io");
		assertNull(new MySQLExceptionFilter().filterException(io));
		assertNull(new OracleSQLExceptionFilter().filterException(io));
		assertNull(new MSSql2005ExceptionFilter().filterException(io));
	}
}
