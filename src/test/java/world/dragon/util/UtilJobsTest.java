/*
 * Exercises general utilities: ActionController running an action inline or on another thread
 * under a time limit, the ControledThread lifecycle, CommonConfigure and ValueChainedProperties
 * lookups, INI parse events, ArrayMap order and views, selector wrappers over maps, lists and
 * sheets, ClassConstantsMap filtering, and the text, number, address and charset helpers. Each
 * test calls LibraryStart.start() itself instead of relying on another test having done it.
 */
package world.dragon.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.io.serialize.MemorySheetObject;
import world.dragon.util.buffer.IBuffer;
import world.dragon.util.param.CommonDataSheet;

public class UtilJobsTest {
	/**
	 * Fixture for ClassConstantsMap with a public int, a package-private int and a public String,
	 * all with the EVENT_ prefix; only VISIBLE is expected to be kept.
	 */
	static final class Holder {
		public static final int EVENT_VISIBLE = 1;
		static final int EVENT_HIDDEN = 2;
		public static final String EVENT_TEXT = "x";
	}

	@Test
	public void actionControllerRunsInlineOrTimed() throws Exception {
		LibraryStart.start();
		// With no time limit the action's result "7" is converted to the requested Integer class.
		assertEquals(Integer.valueOf(7), ActionController.doAction(new ActionController.ActionAdapter() {
			protected Object action() {
				return "7";
			}
		}, Integer.class));
		// The caller's thread is captured so the action can report where it ran; with a 3000 ms
		// limit the test expects it on another thread, giving "pooled".
		final Thread caller = Thread.currentThread();
		assertEquals("pooled", ActionController.doAction(new ActionController.ActionAdapter(3000) {
			protected Object action() {
				return Thread.currentThread() == caller ? "inline" : "pooled";
			}
		}));
		// The action sleeps 1300 ms against a 100 ms limit, so doAction is expected to throw
		// ActionTimeoutException instead of returning "late".
		try {
			ActionController.doAction(new ActionController.ActionAdapter(100) {
				protected Object action() {
					try {
						Thread.sleep(1300);
					} catch (InterruptedException e) {
					}
					return "late";
				}
			});
			fail("no timeout");
		} catch (ActionTimeoutException expected) {
		}
	}

	@Test
	public void controledThreadStartsAfterAnEarlyStop() throws Exception {
		LibraryStart.start();
		final AtomicInteger runs = new AtomicInteger();
		// execute counts its runs and waits 20 ms each time; doStart and doStop do nothing, so
		// only the run loop is under test.
		ControledThread thread = new ControledThread("test-controled-thread", false, true, true) {
			protected void doStart() {
			}

			protected void doStop() {
			}

			protected void execute() throws Throwable {
				runs.incrementAndGet();
				waitFor(20);
			}
		};
		// Stopping a thread that was never started must not leave it closing, so the start that
		// follows still reaches execute.
		thread.stop();
		assertFalse(thread.isClosing());
		long begin = System.currentTimeMillis();
		thread.start();
		try {
			assertTrue(thread.isAlive());
			// Polls every 10 ms for up to 3000 ms until execute has run once; the next two
			// assertions fail if it never ran or took the whole window.
			while (runs.get() == 0 && System.currentTimeMillis() - begin < 3000) {
				Thread.sleep(10);
			}
			assertTrue(runs.get() > 0);
			assertTrue(System.currentTimeMillis() - begin < 3000);
		} finally {
			// Stopped in finally so the thread is asked to end even when an assertion fails;
			// waitThreadExit then allows it 1000 ms to finish.
			thread.stop();
		}
		assertTrue(thread.waitThreadExit(1000));
		assertFalse(thread.isAlive());
	}

	@Test
	public void configurationReadsEnvFileSystemAndDefaults() throws Exception {
		LibraryStart.start();
		// The test expects dragon.test.name and greeting to resolve as shown, java.version to
		// equal the JVM system property, and the lower-case key path to equal the PATH environment
		// variable.
		assertEquals("dragon", CommonConfigure.getProperty("dragon.test.name"));
		assertEquals("hello dragon", CommonConfigure.getProperty("dragon.test.greeting"));
		assertEquals(System.getProperty("java.version"), CommonConfigure.getProperty("java.version"));
		assertEquals(System.getenv("PATH"), CommonConfigure.getProperty("path"));
		// regist gives a default that getProperty returns for a key with no other value; the
		// two-argument getProperty returns its own fallback.
		CommonConfigure.regist("dragon.test.missing", "fallback", "dragon.test.missing.desc");
		assertEquals("fallback", CommonConfigure.getProperty("dragon.test.missing"));
		assertEquals("given", CommonConfigure.getProperty("dragon.test.other", "given"));
		// The configured dragon.test.number is expected to be read as the int 42.
		assertEquals(42, CommonConfigure.getInteger("dragon.test.number"));

		ValueChainedProperties prop = new ValueChainedProperties();
		// The text holds a plain entry, a # comment, b built from ${a}, and c continued onto the
		// next line by a trailing backslash, which is expected to come back joined with \r\n.
		prop.load(new ByteArrayInputStream("a=1\n# comment\nb=${a}-2\nc=x\\\ny\n".getBytes("UTF-8")));
		assertEquals("1-2", prop.get("b", null));
		assertEquals("x\r\ny", prop.get("c", null));
		// Once a is a fixed attribute with 9, a later load resolves ${a} to 9 rather than the
		// loaded 1.
		prop.registFixedAttribute("a", "9");
		prop.load(new ByteArrayInputStream("b=${a}\n".getBytes("UTF-8")));
		assertEquals("9", prop.get("b", null));
	}

	/** a comment opened and closed on one line does not hide the lines after it. */
	@Test
	public void oneLineBlockCommentInProperties() throws Exception {
		LibraryStart.start();
		ValueChainedProperties prop = new ValueChainedProperties();
		prop.load(new ByteArrayInputStream("/** note */\nafter=3\n/**\nhidden=1\n*/\nlast=4\n".getBytes("UTF-8")));
		assertEquals("3", prop.get("after", null));
		assertEquals("4", prop.get("last", null));
		assertEquals(null, prop.get("hidden", null));
	}

	@Test
	public void iniParsePassesEveryEventToTheListener() throws Exception {
		LibraryStart.start();
		final List<String> events = new ArrayList<String>();
		// A line starting with ; defines a variable such as name, # gives a comment, @ opens a
		// module and key=value adds an attribute; a ; line after the module is reported through
		// warn. ${name} is left as is in the event text but substituted in the parsed entry.
		INIParseInfo info = INIParseInfo.parse(";name=dragon\n#note\n@module-${name}\nkey=value ${name}\n;late=1\n", null,
				new INIParseEventListenerAdapter() {
					public void eventStartModule(String module) {
						events.add("module:" + module);
					}

					public void eventAttr(String prop) {
						events.add("attr:" + prop);
					}

					public void eventComment(String comment) {
						events.add("comment:" + comment);
					}

					public void warn(int type, String line) {
						events.add("warn:" + line);
					}
				});
		assertTrue(info.isValidInfo());
		assertEquals(Arrays.asList("comment:note", "module:module-${name}", "attr:key=value ${name}", "warn:late=1"), events);
		assertEquals(1, info.getEntry().size());
		// One entry is expected, with dragon substituted into both its URI and its attribute
		// value.
		assertEquals("module-dragon", info.getEntry().get(0).getUri());
		assertEquals("value dragon", info.getEntry().get(0).getMap().get("key"));
	}

	@Test
	public void arrayMapKeepsOrderAndDescriptionAndIteratorsInStep() throws Exception {
		LibraryStart.start();
		ArrayMap<String, Object> map = new ArrayMap<String, Object>();
		map.put("a", 1);
		map.put("b", 2);
		map.put("c", 3);
		// The three-argument put places " first" ahead of the keys already added; the others keep
		// insertion order.
		map.put(" first", 0, 0);
		assertEquals(Arrays.asList(" first", "a", "b", "c"), map.getKeyList());
		// The text is captured to show that updateValueByKey changes what toString reports.
		String before = map.toString();
		assertTrue(map.updateValueByKey("a", 10));
		assertFalse(before.equals(map.toString()));
		// removeByIndex returns the removed value, 0, and toString must then equal the description
		// of a fresh copy, so it reflects the removal.
		assertEquals(Integer.valueOf(0), map.removeByIndex(0));
		assertEquals(Descripter.makeDescription(new ArrayMap<String, Object>(map)), map.toString());

		// Removing through the keySet and values iterators must remove from the map itself: first
		// a, then b, leaving only c=3.
		Iterator<String> keys = map.keySet().iterator();
		keys.next();
		keys.remove();
		assertEquals(2, map.size());
		Iterator<Object> values = map.values().iterator();
		values.next();
		values.remove();
		assertEquals(1, map.size());
		assertEquals(Integer.valueOf(3), map.get("c"));

		// With two entries the nested loops must count 2 x 2 = 4 pairs, so each entrySet iterator
		// keeps its own position.
		map.put("d", 4);
		int pairs = 0;
		for (Map.Entry<String, Object> outer : map.entrySet()) {
			for (Map.Entry<String, Object> inner : map.entrySet()) {
				pairs++;
			}
		}
		assertEquals(4, pairs);
	}

	@Test
	public void selectorsWalkMapsListsSelectorsAndSheets() throws Exception {
		LibraryStart.start();
		ArrayMap<String, Object> row1 = new ArrayMap<String, Object>();
		row1.put("k", "v1");
		ArrayMap<String, Object> row2 = new ArrayMap<String, Object>();
		row2.put("k", "v2");
		// A map is expected to give one row, a list one row per element, a selector wrapped again
		// the same rows, and a converted CommonDataSheet one row per record.
		assertEquals(Arrays.asList("v1"), walk(SelectorWrapper.wrap(row1)));
		assertEquals(Arrays.asList("v1", "v2"), walk(SelectorWrapper.wrap(Arrays.asList(row1, row2))));
		assertEquals(Arrays.asList("v1", "v2"), walk(SelectorWrapper.wrap(SelectorWrapper.wrap(Arrays.asList(row1, row2)))));
		CommonDataSheet sheet = new CommonDataSheet();
		sheet.setHeaders(new String[] {"k"});
		sheet.addRecords(new Object[] {"s1"});
		sheet.addRecords(new Object[] {"s2"});
		assertEquals(Arrays.asList("s1", "s2"), walk(SelectorWrapper.convert(sheet)));
		// The same MemorySheetObject appears twice in the list and must give m1 both times, so
		// reading the first does not use it up for the second.
		MemorySheetObject memory = new MemorySheetObject();
		memory.initTable("k");
		memory.appendRecord("m1");
		memory.endAppend();
		assertEquals(Arrays.asList("m1", "m1"), walk(SelectorWrapper.wrap(Arrays.asList(memory, memory))));
		// The headers are set twice; the second, non-empty list takes effect, so column k is
		// found.
		CommonDataSheet headed = new CommonDataSheet();
		headed.setHeaders(new String[0]);
		headed.setHeaders(new String[] {"k"});
		headed.addRecords(new Object[] {"h1"});
		assertEquals(Arrays.asList("h1"), walk(SelectorWrapper.convert(headed)));
		// Converting null is expected to give one row.
		assertEquals(1, walk(SelectorWrapper.convert(null)).size());
		// With the extra arguments 5 and null, get on the two-row list is expected to read k from
		// the second row.
		assertEquals("v2", SelectorWrapper.wrap(Arrays.asList(row1, row2), 5, null).get("k"));
	}

	/**
	 * Opens the selector and collects column k of each row while hasNext holds; next must return
	 * true for every hasNext and false after the end. close runs in finally even when an assertion
	 * fails.
	 */
	private static List<Object> walk(ISelector selector) throws Exception {
		List<Object> rows = new ArrayList<Object>();
		try {
			selector.open();
			while (selector.hasNext()) {
				if (!selector.next()) {
					fail("hasNext without a row");
				}
				rows.add(selector.getObject("k"));
			}
			assertFalse(selector.next());
		} finally {
			selector.close();
		}
		return rows;
	}

	@Test
	public void classConstantsMapKeepsOnlyPublicIntegralConstants() throws Exception {
		LibraryStart.start();
		// The EVENT_NAME_MAP field itself would appear as NAME_MAP once its prefix is stripped,
		// and it is expected to be absent; a kept constant maps back to its name without the
		// prefix, EVENT_TRY_EMPTY to TRY_EMPTY.
		assertFalse(IBuffer.EVENT_NAME_MAP.getMap().containsKey("NAME_MAP"));
		assertEquals("TRY_EMPTY", IBuffer.EVENT_NAME_MAP.getConstantName(IBuffer.EVENT_TRY_EMPTY));
		assertTrue(IBuffer.EVENT_NAME_MAP.containConstantKey(IBuffer.EVENT_TRY_EMPTY));
		// 99 is not the value of any constant, so it is not contained.
		assertFalse(IBuffer.EVENT_NAME_MAP.containConstantKey(99));
		// For Holder only the public int VISIBLE survives; the package-private HIDDEN and the
		// String TEXT are left out, and getConstantValue for the absent HIDDEN gives
		// Long.MIN_VALUE.
		ClassConstantsMap holder = new ClassConstantsMap(Holder.class, "EVENT_");
		assertEquals(Arrays.asList("VISIBLE"), holder.getMap().getKeyList());
		assertEquals(Long.MIN_VALUE, holder.getConstantValue("HIDDEN"));
	}

	@Test
	public void smallTextHelpers() throws Exception {
		LibraryStart.start();
		// The blanks around tokens are trimmed; with the last flag true the empty field between
		// the two commas is kept, and with it false it is dropped.
		assertArrayEquals(new String[] {"a", "", "b"}, SimpleStringTokenizer.toStringArray(" a ,, b", ",", true, true));
		assertArrayEquals(new String[] {"a", "b"}, SimpleStringTokenizer.toStringArray("a,,b", ",", true, false));
		// The tokenizer parses with ; as its delimiter; nextToken("=") takes k with another
		// delimiter, nextToken() then reads v up to the ;, and getRemain returns what follows.
		SimpleStringTokenizer tokens = SimpleStringTokenizer.getInstance();
		tokens.parse("k=v;rest", ";");
		assertEquals("k", tokens.nextToken("="));
		assertEquals("v", tokens.nextToken());
		assertEquals("rest", tokens.getRemain());

		// parseInteger returns the default -1 for text that is not a number; hex and binary
		// strings are left-padded with zeros to the given width, 255 to six hex digits giving
		// 0000ff.
		assertEquals(12L, NumberUtil.parseInteger("12", -1L));
		assertEquals(-1L, NumberUtil.parseInteger("x", -1L));
		assertEquals("0000ff", NumberUtil.toHexString(255, 6));
		assertEquals("00000101", NumberUtil.toBinaryString(5, 8));
		assertEquals(5L, NumberUtil.getBinaryToLong("101"));
		// Each pair of hex digits becomes one byte, 01 giving 1 and ab giving 0xab.
		assertArrayEquals(new byte[] {1, (byte) 0xab}, NumberUtil.getHexToByteArray("01ab"));

		assertEquals(0x7f000001, InetUtil.getDigitAddress("127.0.0.1"));
		assertEquals("127.0.0.1", InetUtil.toDottedQuad(0x7f000001));
		assertEquals(-1, InetUtil.getDigitAddress("127.x.0.1"));
		assertEquals("10.1.2.3", InetUtil.getInetAddress("10.1.2.3").getHostAddress());

		// é encoded as UTF-8 is the two bytes C3 A9, which read as ISO-8859-1 become the two
		// characters expected on the wire; getDecodeString reverses this, and DEFAULT leaves the
		// text unchanged.
		CharsetConvertor convertor = new CharsetConvertor("UTF-8", "ISO-8859-1", "ISO-8859-1");
		String wire = convertor.getEncodeString("\u00e9");
		assertEquals("\u00c3\u00a9", wire);
		assertEquals("\u00e9", convertor.getDecodeString(wire));
		assertEquals("\u00e9", CharsetConvertor.DEFAULT.getEncodeString("\u00e9"));
		try {
			// An unknown charset name makes the constructor throw UnsupportedEncodingException.
			new CharsetConvertor("UTF-8", "no-such-charset", null);
			fail("unknown charset accepted");
		} catch (java.io.UnsupportedEncodingException expected) {
		}
	}
}
