/*
 * Loads two named queries from XML into DelegateQuery objects, each with its own connection
 * provider on the in-memory Derby database queryset. It then runs them through
 * DelegateQueryContext: inserts with typed and defaulted markers, a LIKE search, and two calls
 * that must fail. A plain connection opened first creates the PERSON table. The finally block
 * closes each query's provider, then that connection, then drops the database.
 */
package world.dragon.util.jdbc.queryset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.lang.FilteredException;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.util.ISheet;
import world.dragon.util.MapDelegateSelector;
import world.dragon.util.jdbc.CommonJdbcUtil;
import world.dragon.util.jdbc.DerbyMemory;

public class DelegateQueryTest {
	/**
	 * Provider element shared by every query: Derby's embedded driver and the URL that DerbyMemory
	 * gives for queryset, the same database the test opens directly.
	 */
	static final String PROVIDER = "<delegate-connection-privider clazz=\"world.dragon.util.jdbc.queryset.DelegateQueryConnectionProviderImpl\">"
			+ "<driver>org.apache.derby.jdbc.EmbeddedDriver</driver><url>" + DerbyMemory.url("queryset") + "</url></delegate-connection-privider>";

	/**
	 * Builds one query element around a delegate-id of the form group:name; the test later finds
	 * both queries by the group person and runs each by the part after the colon.
	 */
	static String query(String id, String sql) {
		return "<query type=\"attr\" clazz=\"world.dragon.util.jdbc.queryset.DelegateQuery\"><delegate-id>" + id + "</delegate-id>"
				+ PROVIDER + "<delegate-query>" + sql + "</delegate-query></query>";
	}

	/**
	 * Builds a map from alternating key, value arguments; an odd count makes pairs[i + 1] throw
	 * ArrayIndexOutOfBoundsException, and a key that is not a String throws ClassCastException.
	 */
	static Map<String, Object> values(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/** named queries read from XML run through the context, with LIKE markers that carry a type. */
	@Test
	public void namedQuerySetsRunOnDerby() throws Exception {
		LibraryStart.start();
		Connection conn = DerbyMemory.open("queryset");
		Object[] queries = null;
		try {
			CommonJdbcUtil.invokeUpdateQuery(conn, "CREATE TABLE PERSON (ID INTEGER, NAME VARCHAR(20))");
			// {[id@INTEGER]} carries a SQL type and {[name,nobody]} a default; the third insert
			// below leaves name out, so that row is stored as nobody. &gt; is the XML escape for >
			// in the element text.
			String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><queries type=\"list\">"
					+ query("person:add", "INSERT INTO PERSON (ID, NAME) VALUES ({[id@INTEGER]}, '{[name,nobody]}')")
					+ query("person:find", "SELECT NAME FROM PERSON WHERE NAME LIKE '%{[part@VARCHAR]}%' AND ID &gt; {[min,0]} ORDER BY ID")
					+ "</queries>";
			queries = XMLSerializerDelegator.iterateFromStream(new ByteArrayInputStream(xml.getBytes("UTF-8")), DelegateQuery.class);
			assertEquals(2, queries.length);
			assertEquals(2, DelegateQueryContext.getContext().getQueryByGroup("person").length);
			DelegateQueryContext context = DelegateQueryContext.getContext();
			assertEquals(1, context.executeUpdate("add", MapDelegateSelector.getInstance(values("id", "1", "name", "dragon"))));
			assertEquals(1, context.executeUpdate("add", MapDelegateSelector.getInstance(values("id", "2", "name", "drake"))));
			assertEquals(1, context.executeUpdate("add", MapDelegateSelector.getInstance(values("id", "3"))));
			// part ra with min left at its default 0 matches dragon and drake, returned in ID
			// order; nobody contains no ra.
			ISheet sheet = context.executeQuery("find", MapDelegateSelector.getInstance(values("part", "ra")));
			sheet.open();
			assertTrue(sheet.next());
			assertEquals("dragon", sheet.getObject("NAME"));
			assertTrue(sheet.next());
			assertEquals("drake", sheet.getObject("NAME"));
			assertFalse(sheet.next());
			sheet.close();
			// part body with min 2: only row 3, nobody, contains body and has an ID above 2, so
			// the count is 1.
			sheet = context.executeQuery("find", MapDelegateSelector.getInstance(values("part", "body", "min", "2")));
			assertEquals(1, sheet.getRecordCnt());
			sheet.close();

			try {
				// Running the SELECT query through executeUpdate is expected to throw
				// FilteredException.
				context.executeUpdate("find", MapDelegateSelector.getInstance(values("part", "x")));
				fail();
			} catch (FilteredException expected) {
			}
			try {
				// An unknown query name fails even when the selector is null.
				context.executeQuery("no-such-query", null);
				fail();
			} catch (FilteredException expected) {
			}
		} finally {
			// queries stays null if parsing failed, and the loop then closes nothing.
			for (int i = 0; queries != null && i < queries.length; i++) {
				ObjectFinalizer.close(((DelegateQuery) queries[i]).getTypedAttribute(
						DelegateQuery.DELEGATE_CONNECTION_PROVIDER, DelegateQueryConnectionProvider.class));
			}
			conn.close();
			DerbyMemory.drop("queryset");
		}
	}
}
