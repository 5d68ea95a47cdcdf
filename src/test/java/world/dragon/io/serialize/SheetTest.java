/*
 * Checks sheets end to end. A SheetObject is filled row by row, read through open and next, sent
 * through StreamSerializer, and converted to and from CommonDataSheet. A MemorySheetObject is
 * checked for padding of short rows, and a single map is turned into a one-row sheet.
 */
package world.dragon.io.serialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.io.SerializeCodecs;
import world.dragon.util.AbstractSheet;
import world.dragon.util.ISheet;
import world.dragon.util.param.CommonDataSheet;

public class SheetTest {

	/** a SheetObject filled by a caller travels through the serializer and converts to a CommonDataSheet. */
	@Test
	public void sheetRoundTrip() throws Exception {
		LibraryStart.start();
		SheetObject sheet = new SheetObject();
		sheet.initTable("id", "name");
		sheet.appendRecord(1, "one");
		// The null name is read back as "" below, and it stays "" after serialising.
		sheet.appendRecord(2, null);
		// The error row counts as a record, so getRecordCnt is 3; next exposes its text under
		// AbstractSheet.ERROR_INDEX rather than under a column name.
		sheet.appendError("broken");
		sheet.endAppend();
		assertEquals(3, sheet.getRecordCnt());
		Map<String, Object> row = new HashMap<String, Object>();
		sheet.open();
		assertTrue(sheet.next(row));
		assertEquals("one", row.get("name"));
		assertTrue(sheet.next(row));
		assertEquals("", row.get("name"));
		assertTrue(sheet.next(row));
		assertEquals("broken", row.get(AbstractSheet.ERROR_INDEX));
		assertFalse(sheet.next(row));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamSerializer.record(out, sheet);
		ISheet back = (ISheet) StreamSerializer.load(new ByteArrayInputStream(out.toByteArray()));
		// Loading answers a MemorySheetObject, not a SheetObject, yet it still compares equal to
		// the original.
		assertTrue(back instanceof MemorySheetObject);
		assertEquals(sheet, back);

		CommonDataSheet data = CommonDataSheet.getInstance((MemorySheetObject) back);
		assertEquals(Arrays.asList("id", "name"), data.getHeaders());
		assertArrayEquals(new Object[] { 2, "" }, data.getRecords().get(1));
		// again counts 2 records, where the original counted 3 including its error row.
		ISheet again = SerializeCodecs.convert(data);
		assertEquals(2, again.getRecordCnt());
		sheet.close();
		again.close();

		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("a", "x");
		// Each map key becomes a column of the single row.
		ISheet single = StreamDigesterObjectFactory.convertMapToSheet(map);
		single.open();
		assertTrue(single.next());
		assertEquals("x", single.getObject("a"));
		single.close();
	}

	/** short rows are padded with "" so reading and serialising them works. */
	@Test
	public void memorySheetPadsShortRows() throws Exception {
		LibraryStart.start();
		MemorySheetObject sheet = new MemorySheetObject();
		sheet.initTable("a", "b", "c");
		// Only one value is given for three columns, so the missing two are filled with "".
		sheet.appendRecord("x");
		assertArrayEquals(new Object[] { "x", "", "" }, sheet.getRecord(0));
		sheet.open();
		assertTrue(sheet.next());
		assertEquals("", sheet.getObject("c"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamSerializer.record(out, sheet);
		MemorySheetObject back = (MemorySheetObject) StreamSerializer.load(new ByteArrayInputStream(out.toByteArray()));
		assertArrayEquals(new Object[] { "x", "", "" }, back.getRecord(0));
		sheet.close();
		back.close();
	}
}
