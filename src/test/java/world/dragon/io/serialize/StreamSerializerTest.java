/*
 * Round-trips values through StreamSerializer and SerializeCodecs. recordAll writes several values
 * into one buffer, and each load must then read exactly one value back, in the same order. Tests
 * cover every tagged type, object cycles written as index indicators, deep copy through
 * getSerializer().copy, JSON output, throwables, the digest charset used for strings, and a
 * MemorySheetObject sent as StreamSerializable.
 */
package world.dragon.io.serialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.io.SerializeCodecs;
import world.dragon.io.StreamSerializable;
import world.dragon.util.IFile;
import world.dragon.util.ISheet;

public class StreamSerializerTest {

	/**
	 * Records each value in turn into one shared buffer and returns the bytes as a stream
	 * positioned at the first value.
	 */
	private static InputStream recordAll(Object... values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object value : values) {
			StreamSerializer.record(out, value);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}

	/** record/load every tagged type, a cycle, and copy. */
	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void recordLoadEveryType() throws Throwable {
		LibraryStart.start();
		Date date = new Date(1234567890123L);
		IFile file = StreamDigesterObjectFactory.getFileInstance();
		file.setFile("a.txt", "file body".getBytes("UTF-8"));
		Map map = new LinkedHashMap();
		map.put("k", 1);
		map.put(2, Arrays.asList("x", null));
		List cycle = new ArrayList();
		cycle.add("head");
		cycle.add(cycle);
		// One value per type, starting with null. 5L << 40 is 5497558138880, above the int range,
		// so it must come back as a Long. The list named cycle holds itself.
		InputStream in = recordAll(null, true, (byte) 7, (short) -3, 42, 5L << 40, 1.5f, 2.25d, "text", date,
				new byte[] { 1, 0, -1 }, map, new String[] { "a", "b" }, file, new java.math.BigDecimal("1.10"), cycle, "end");
		// Loads must follow the recording order, since each call reads exactly one value off the
		// stream.
		assertNull(StreamSerializer.load(in));
		assertEquals(Boolean.TRUE, StreamSerializer.load(in));
		assertEquals(Byte.valueOf((byte) 7), StreamSerializer.load(in));
		assertEquals(Short.valueOf((short) -3), StreamSerializer.load(in));
		assertEquals(42, StreamSerializer.load(in));
		assertEquals(5L << 40, StreamSerializer.load(in));
		assertEquals(1.5f, StreamSerializer.load(in));
		assertEquals(2.25d, StreamSerializer.load(in));
		assertEquals("text", StreamSerializer.load(in));
		assertEquals(date, StreamSerializer.load(in));
		assertArrayEquals(new byte[] { 1, 0, -1 }, (byte[]) StreamSerializer.load(in));
		Map m = (Map) StreamSerializer.load(in);
		assertEquals(1, m.get("k"));
		assertEquals(Arrays.asList("x", null), m.get(2));
		// The String[] is compared with a List, so it must load back as a list with the same
		// elements.
		assertEquals(Arrays.asList("a", "b"), StreamSerializer.load(in));
		IFile f = (IFile) StreamSerializer.load(in);
		assertEquals("a.txt", f.getFileName());
		assertEquals("file body", f.getBodyAsString("UTF-8"));
		assertEquals(new java.math.BigDecimal("1.10"), StreamSerializer.load(in));
		List c = (List) StreamSerializer.load(in);
		assertEquals("head", c.get(0));
		// assertSame proves the cycle is rebuilt as the same instance, not as a second copy of the
		// list.
		assertSame(c, c.get(1));
		assertEquals("end", StreamSerializer.load(in));
		file.close();
		f.close();

		// The copy keeps the nested list, with its null element, equal to the source.
		Map copy = (Map) StreamSerializer.getSerializer().copy(map);
		assertEquals(map.get(2), copy.get(2));
	}

	/** JSON rendering. */
	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void generateJSON() throws Exception {
		LibraryStart.start();
		Map map = new LinkedHashMap();
		map.put("name", "a\"b/c\n");
		map.put("list", Arrays.asList(1, 2.5d, true, null));
		map.put("bin", new byte[] { 1, 2, 3 });
		// The expected text escapes the quote, the slash as \/ and the newline. It prints numbers,
		// booleans and null bare, keeps the map's insertion order, and writes the byte array as
		// Base64, so 1, 2, 3 becomes "AQID".
		assertEquals("{\"name\":\"a\\\"b\\/c\\n\",\"list\":[1,2.5,true,null],\"bin\":\"AQID\"}",
				StreamSerializer.generateJSON(map));
		MemorySheetObject sheet = new MemorySheetObject();
		sheet.initTable("a", "b");
		sheet.appendRecord("x", 1);
		java.io.StringWriter writer = new java.io.StringWriter();
		StreamSerializer.recordJSON(writer, sheet);
		// A sheet is rendered as an array with one object per row, keyed by column name.
		assertEquals("[{\"a\":\"x\",\"b\":1}]", writer.toString());
		sheet.close();
	}

	/** the throwable's class name and message must be consumed, so the next object still loads. */
	@Test
	public void throwableThenNextObject() throws Exception {
		LibraryStart.start();
		InputStream in = recordAll(new IllegalStateException("boom"), "next");
		Throwable thw = (Throwable) StreamSerializer.load(in);
		assertTrue(thw instanceof IllegalStateException);
		assertEquals("boom", thw.getMessage());
		assertEquals("next", StreamSerializer.load(in));
	}

	/** decodeString reads with the digest charset that encodeString wrote with. */
	@Test
	public void stringCodecUsesDigestCharset() throws Exception {
		LibraryStart.start();
		// assignDigestCharset returns the previous charset, which the finally block puts back so
		// later tests keep the charset they started with.
		Object before = IDigester.assignDigestCharset("UTF-16BE");
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The text is non-ASCII, so decoding with a charset other than the one it was written
			// with would not return the same string.
			SerializeCodecs.encodeString("\u4e2d\u6587", out);
			assertEquals("\u4e2d\u6587", SerializeCodecs.decodeString(new ByteArrayInputStream(out.toByteArray())));
		} finally {
			IDigester.assignDigestCharset((String) before);
		}
	}

	/** a MemorySheetObject sent as StreamSerializable comes back as itself, with its rows. */
	@Test
	public void memorySheetAsStreamSerializable() throws Exception {
		LibraryStart.start();
		MemorySheetObject sheet = new MemorySheetObject();
		sheet.initTable("a", "b");
		sheet.appendRecord("x", 1);
		sheet.appendError("bad row");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// decodeStreamSerializable is given the expected type, ISheet here, and answers a
		// MemorySheetObject.
		SerializeCodecs.encodeStreamSerializable(sheet, out);
		ISheet back = SerializeCodecs.decodeStreamSerializable(new ByteArrayInputStream(out.toByteArray()), ISheet.class);
		assertTrue(back instanceof MemorySheetObject);
		// Two records: the data row plus the error row.
		assertEquals(2, back.getRecordCnt());
		assertEquals(sheet, back);
		sheet.close();
		back.close();
	}

	/** a repeated object inside a structure goes as a cycle indicator; cycles still round-trip and copy. */
	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void cycleIndicatorRegistered() throws Throwable {
		LibraryStart.start();
		List self = new ArrayList();
		self.add(self);
		InputStream wire = recordAll(self);
		// Skips the list's type byte and the integer after it, so the next byte is the tag of the
		// single element, which refers back to the list itself.
		wire.read();
		SerializeCodecs.decodeInteger(wire);
		assertEquals(IDigester.TYPE_INDEX_INDICATOR, wire.read());
		// A fresh stream is recorded, since the first one was partly consumed above.
		List back = (List) StreamSerializer.load(recordAll(self));
		assertSame(back, back.get(0));
		back = (List) StreamSerializer.getSerializer().copy(self);
		assertSame(back, back.get(0));

		Map map = new LinkedHashMap();
		List inner = new ArrayList();
		inner.add(map);
		map.put("list", inner);
		// Here the cycle is indirect, map to list to map, and the loaded map is still the very
		// object held in its inner list.
		Map m = (Map) StreamSerializer.load(recordAll(map));
		assertSame(m, ((List) m.get("list")).get(0));
		m = (Map) StreamSerializer.getSerializer().copy(map);
		assertSame(m, ((List) m.get("list")).get(0));
	}
}
