/*
 * Runs CommonJdbcUtil against in-memory Derby databases that each test opens under its own name
 * and drops in finally. The tests cover how result sheets map column types, count and single-row
 * queries, and failing statements. They also cover stripping comments from queries, turning
 * parameter markers into '?' and a ParameterRoot, and binding a file to a CLOB.
 */
package world.dragon.util.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.io.serialize.StreamDigesterObjectFactory;
import world.dragon.lang.FilteredException;
import world.dragon.service.bpel.param.CommonParameterNode;
import world.dragon.service.bpel.param.ParameterRoot;
import world.dragon.util.CharsetConvertor;
import world.dragon.util.IFile;
import world.dragon.util.ISheet;
import world.dragon.util.jdbc.extractor.ColumnValueExtractorContext;

public class CommonJdbcUtilTest {
	/** Each Derby column type comes back with its own type (the numeric handlers' type switch). */
	@Test
	public void resultSetsKeepColumnTypes() throws Exception {
		LibraryStart.start();
		Connection conn = DerbyMemory.open("util1");
		ISheet sheet = null;
		try {
			// A CREATE TABLE reports zero affected rows.
			assertEquals(0, CommonJdbcUtil.invokeUpdateQuery(conn,
					"CREATE TABLE T (I INTEGER, N DECIMAL(10,2), D DOUBLE, DT DATE, B BLOB, C CLOB, S VARCHAR(10))"));
			// The BLOB and CLOB values are bound through parameters, since the literal row gives
			// them no value.
			PreparedStatement ps = conn.prepareStatement("INSERT INTO T VALUES (7, 12.50, 1.5, '2020-01-02', ?, ?, 'abc')");
			ps.setBytes(1, new byte[] { 1, 2, 3 });
			ps.setString(2, "long text");
			ps.executeUpdate();
			ps.close();
			// The sheet must be opened before next is called, and it is closed in finally.
			sheet = CommonJdbcUtil.createResultSet(conn, null, "SELECT * FROM T");
			sheet.open();
			assertEquals(true, sheet.next());
			// An INTEGER comes back as Long, DECIMAL and DOUBLE as Double, so 12.50 is read as
			// 12.5. A DATE comes back as yyyy-MM-dd text, a BLOB as an IFile, and a CLOB and
			// VARCHAR as String.
			assertEquals(Long.valueOf(7), sheet.getObject("I"));
			assertEquals(Double.valueOf(12.5), sheet.getObject("N"));
			assertEquals(Double.valueOf(1.5), sheet.getObject("D"));
			assertEquals("2020-01-02", sheet.getObject("DT"));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			((IFile) sheet.getObject("B")).dumpAsStream(bytes);
			assertArrayEquals(new byte[] { 1, 2, 3 }, bytes.toByteArray());
			assertEquals("long text", sheet.getObject("C"));
			assertEquals("abc", sheet.getObject("S"));
			// The row-id column holds the 1-based row number as text.
			assertEquals("1", sheet.getObject(ResultSetTransferTableWrapper.ROWID_INDEX));
			assertEquals(false, sheet.next());
			assertEquals(1, CommonJdbcUtil.invokeGetCountQuery(conn, "SELECT COUNT(*) FROM T"));
			Map<String, Object> map = new HashMap<String, Object>();
			// Each column of the single row is put in the map under its column name.
			CommonJdbcUtil.reflectSingleResultSet(conn, "SELECT S, I FROM T", map);
			assertEquals("abc", map.get("S"));
			assertEquals(Long.valueOf(7), map.get("I"));
		} finally {
			if (sheet != null) {
				sheet.close();
			}
			conn.close();
			DerbyMemory.drop("util1");
		}
	}

	@Test
	public void failedStatementsAndQueryFilter() throws Exception {
		LibraryStart.start();
		Connection conn = DerbyMemory.open("util2");
		try {
			try {
				// A failing query or update throws FilteredException, while the count query below
				// answers -1 instead.
				CommonJdbcUtil.createResultSet(conn, null, "SELECT * FROM MISSING");
				fail();
			} catch (FilteredException expected) {
			}
			try {
				CommonJdbcUtil.invokeUpdateQuery(conn, "DROP TABLE MISSING");
				fail();
			} catch (FilteredException expected) {
			}
			assertEquals(-1, CommonJdbcUtil.invokeGetCountQuery(conn, "SELECT COUNT(*) FROM MISSING"));
		} finally {
			conn.close();
			DerbyMemory.drop("util2");
		}
		assertEquals("SELECT A \r\nFROM T  WHERE B = 1",
				CommonJdbcUtil.filterCommonQuery("-- head\nSELECT A -- tail\n\n## note\nFROM T /* x */ WHERE B = 1\n"));
	}

	/** markers become '?', the quotes and % around them set the kind, ',' a default and '@' a type. */
	@Test
	public void parameterisedSqlBuildsParameterRoot() throws Exception {
		LibraryStart.start();
		ParameterRoot root = new ParameterRoot("q");
		ParameterRootBuildListener listener = new ParameterRootBuildListener(root);
		// Markers sit between '{[' and ']}', with ',' giving a default and '@' a type.
		CommonJdbcUtil.loadParameterInfoFromQuery(listener,
				"SELECT * FROM T WHERE A = {[a]} AND B = '{[b,x]}' AND C LIKE '%{[c]}' AND D LIKE '{[d]}%'"
						+ " AND E LIKE '%{[e@VARCHAR]}%' AND F = {[f@NUMBER]}", "{[", "]}");
		assertNull(listener.getErrorStack());
		// Each marker, together with its surrounding quotes and %, becomes a single '?'.
		assertEquals("SELECT * FROM T WHERE A = ? AND B = ? AND C LIKE ? AND D LIKE ? AND E LIKE ? AND F = ?",
				listener.getResult());
		CommonParameterNode node = root.getDelegator();
		// A bare marker gives 2, a quoted one 1, '%x' 101, 'x%' 102 and '%x%' 103, even with
		// @VARCHAR. @NUMBER gives 3.
		int[] types = { 2, 1, 101, 102, 103, 3 };
		String[] ids = { "a", "b", "c", "d", "e", "f" };
		for (int i = 0; i < ids.length; i++) {
			// The message argument names the id whose type failed.
			assertEquals(ids[i], types[i], node.getChildrenById(ids[i]).getParamType());
		}
		assertEquals("x", node.getChildrenById("b").getDefaultValue());
		// A SELECT also adds a RESULT child of kind 4.
		assertEquals(4, node.getChildrenById("RESULT").getParamKind());

		// Reusing the listener rebuilds the root for the DELETE: it gains AFFECT_CNT, and the
		// markers of the earlier query are gone.
		CommonJdbcUtil.loadParameterInfoFromQuery(listener, "DELETE FROM T WHERE A = {[a]}", "{[", "]}");
		assertNotNull(root.getDelegator().getChildrenById("AFFECT_CNT"));
		assertNull(root.getDelegator().getChildrenById("b"));

		// An unclosed marker is recorded in the error stack instead of being thrown, and so is a
		// quote with '%' that never closes.
		CommonJdbcUtil.loadParameterInfoFromQuery(listener, "SELECT * FROM T WHERE A = {[a", "{[", "]}");
		assertNotNull(listener.getErrorStack());
		CommonJdbcUtil.loadParameterInfoFromQuery(listener, "SELECT * FROM T WHERE A = '%{[a]}", "{[", "]}");
		assertNotNull(listener.getErrorStack());
		try {
			// An empty opening marker is refused with an exception.
			CommonJdbcUtil.loadParameterInfoFromQuery(listener, "SELECT 1", "", "]}");
			fail();
		} catch (FilteredException expected) {
		}
	}

	/** a file bound to a CLOB is given to the driver with its length in characters. */
	@Test
	public void fileBoundAsCharacterStream() throws Exception {
		LibraryStart.start();
		Connection conn = DerbyMemory.open("clob");
		try {
			CommonJdbcUtil.invokeUpdateQuery(conn, "CREATE TABLE T (C CLOB)");
			IFile file = StreamDigesterObjectFactory.getFileInstance();
			// The accented first character makes the byte count differ from the character count in
			// any base charset that needs more than one byte for it.
			file.setFile("c.txt", "\u00e9cru".getBytes(CharsetConvertor.DEFAULT.getBaseCharset()));
			PreparedStatement ps = conn.prepareStatement("INSERT INTO T VALUES (?)");
			// The value handler is looked up from the statement instance and binds the file as
			// parameter 1.
			ColumnValueExtractorContext.getContext().lookupBaseOnInstance(ps).setStatement(ps, 1, 9, file);
			ps.executeUpdate();
			ps.close();
			Map<String, Object> map = new HashMap<String, Object>();
			CommonJdbcUtil.reflectSingleResultSet(conn, "SELECT C FROM T", map);
			assertEquals("\u00e9cru", map.get("C"));
		} finally {
			conn.close();
			DerbyMemory.drop("clob");
		}
	}

	/** a plain marker right after a quoted value stays a plain parameter. */
	@Test
	public void plainMarkerAfterQuotedValue() throws Exception {
		LibraryStart.start();
		ParameterRoot root = new ParameterRoot("q");
		ParameterRootBuildListener listener = new ParameterRootBuildListener(root);
		// The quote that closes 'x' must not be taken as opening a quoted marker, so the marker
		// becomes a bare '?'.
		CommonJdbcUtil.loadParameterInfoFromQuery(listener, "insert into T values ('x',{[id@INTEGER]})", "{[", "]}");
		assertNull(listener.getErrorStack());
		assertEquals("insert into T values ('x',?)", listener.getResult());
	}
}
