/*
 * Round-trips values through ByteFunc's encoders and decoders. It then checks the indented dump
 * that DebugMessage.messagePrintVector writes to System.out for a nested message.
 */
package world.dragon.service.bpel.codec;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import world.dragon.LibraryStart;

public class ByteFuncTest {
	@Test
	public void bytesAndDebugPrint() throws Exception {
		LibraryStart.start();
		assertEquals(-123456, ByteFunc.byteToInt(ByteFunc.toInteger(-123456)));
		// Two bytes decode as an unsigned value: short -2 comes back as 0xfffe (65534), not -2.
		assertEquals(0xfffe, ByteFunc.byteToInt(ByteFunc.toShort((short) -2)));
		// The bytes are read high byte first: {1, 2, 3} gives 0x010203 (66051).
		assertEquals(0x010203, ByteFunc.byteToInt(new byte[] { 1, 2, 3 }));
		assertEquals(-1, ByteFunc.byteToInt(new byte[] { 1 }));
		assertEquals(-9876543210L, ByteFunc.byteToLong(ByteFunc.toLong(-9876543210L)));
		// The double's bit pattern survives as a long and converts back exactly, hence the zero
		// tolerance.
		assertEquals(-0.75, Double.longBitsToDouble(ByteFunc.byteToLong(ByteFunc.toDouble(-0.75))), 0);
		// A char encodes as its UTF-16 code unit, which byteToInt returns unchanged.
		assertEquals('가', ByteFunc.byteToInt(ByteFunc.toChar('가')));
		assertEquals(0, ByteFunc.toBoolean(Boolean.FALSE));

		List<Object> message = new Vector<Object>();
		message.add("s");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("k", 2L);
		message.add(map);
		ArrayList<Object> table = new ArrayList<Object>();
		table.add(new byte[3]);
		message.add(table);
		message.add("c");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Stdout is captured as UTF-8 and restored in finally, so a failed print cannot leave it
		// redirected.
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			DebugMessage.messagePrintVector(message, "|", 0);
		} finally {
			System.setOut(out);
		}
		// Each level prints its depth and indents three spaces per level. The "|" passed in ends
		// every line. Map keys and values sit one level below their map. Removing \r keeps the
		// check independent of the platform line separator.
		assertEquals("0 : INDEX_STRING : s|\n0 : INDEX_HASH Size: 1|\n   1 : INDEX_HASH KEY : k|\n   1 : INDEX_LONG : 2|\n"
				+ "0 : INDEX_TABLE Size: 1|\n   1 : INDEX_BYTES Size : 3|\n0 : INDEX_STRING : c|\n", bytes.toString("UTF-8").replace("\r", ""));
	}
}
