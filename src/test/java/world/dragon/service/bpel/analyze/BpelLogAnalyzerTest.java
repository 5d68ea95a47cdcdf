/*
 * Writes a small KSC5601-encoded log file, then runs BpelLogAnalyzer over it with an in-memory
 * BpelLogAdviser. parse reads the file and reports each entry through fireMessageFound, which
 * MemoryAdviser stores. analyze then works from the adviser's two sheet methods and hands each
 * thread's finished row to createThreadLog. The tests check the entries found, each thread's
 * times, counts, exception text and extracted attribute, and how the except, find and keyword
 * patterns shape thread keys.
 */
package world.dragon.service.bpel.analyze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.io.serialize.MemorySheetObject;
import world.dragon.util.ISelector;
import world.dragon.util.ISheet;

public class BpelLogAnalyzerTest {
	/** Keeps what the analyzer finds in memory sheets, as a caller's adviser would in its tables. */
	static final class MemoryAdviser extends BpelLogAdviser {
		/**
		 * Each row is {thread, threadName, time, log} in the order found. doParseStart clears the
		 * list, so a repeated parse does not stack entries.
		 */
		final List<String[]> messages = new ArrayList<String[]>();
		final List<Map<String, Object>> threadLogs = new ArrayList<Map<String, Object>>();
		/**
		 * Collects parse and analyze failures and error() messages, so one assertion can require
		 * that none happened.
		 */
		final List<Throwable> errors = new ArrayList<Throwable>();

		public void fireAnalyzeStart() {}
		public void fireAnalyzeComplete() {}
		public void fireAnalyzeError(Throwable thw) { errors.add(thw); }
		protected void doParseStart() { messages.clear(); }
		public void fireParseComplete() {}
		public void fireInterruptByUser() {}
		public void fireParseError(Throwable thw) { errors.add(thw); }
		public void fireMessageFound(String thread, String threadName, String time, String log) {
			messages.add(new String[] { thread, threadName, time, log });
		}
		public void info(String msg) {}
		public void warn(String msg) {}
		public void error(String msg) { errors.add(new RuntimeException(msg)); }

		/**
		 * Builds one row per distinct threadName, in first-seen order, with the other columns
		 * blank or zero. That order is the order in which threadLogs fills, so worker-1 comes
		 * first.
		 */
		public ISheet createAggregateTarget() {
			try {
				MemorySheetObject sheet = new MemorySheetObject();
				String[] header = { "THREAD", BpelLogAnalyzer.START_TIME, BpelLogAnalyzer.END_TIME, BpelLogAnalyzer.LOG,
						BpelLogAnalyzer.EXCEPTION_MESSAGE, BpelLogAnalyzer.CNT_NORMAL, BpelLogAnalyzer.CNT_ERROR, BpelLogAnalyzer.ATTR1 };
				sheet.initTable(header);
				sheet.openAppend(header);
				for (String[] message : messages) {
					if (!contains(sheet, message[1])) {
						sheet.appendRecord(message[1], "", "", "", "", 0, 0, "");
					}
				}
				sheet.endAppend();
				return sheet;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Looks only at the first column, which holds the thread name.
		 */
		private static boolean contains(MemorySheetObject sheet, String thread) {
			for (int i = 0; i < sheet.getRecordCnt(); i++) {
				if (thread.equals(sheet.getRecord(i)[0])) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns the date and text of every stored entry whose threadName equals the selector's
		 * THREAD parameter.
		 */
		public ISheet getAggregateList(ISelector selector) {
			try {
				MemorySheetObject sheet = new MemorySheetObject();
				sheet.initTable(BpelLogAnalyzer.LOG_DATE, BpelLogAnalyzer.LOG);
				sheet.openAppend(BpelLogAnalyzer.LOG_DATE, BpelLogAnalyzer.LOG);
				for (String[] message : messages) {
					if (message[1].equals(selector.getParameter("THREAD"))) {
						sheet.appendRecord(message[2], message[3]);
					}
				}
				sheet.endAppend();
				return sheet;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public void createThreadLog(ISelector selector) {
			// Stores a copy of the selector's current row, so each thread keeps its own map.
			threadLogs.add(new HashMap<String, Object>(selector.getCurrentAsMap()));
		}
	}

	private File logFile;

	@Before
	public void setUp() throws Exception {
		LibraryStart.start();
		// The file sits in the temp directory and is rewritten before each test, so every test
		// parses the same content.
		logFile = new File(System.getProperty("java.io.tmpdir"), "bpel-analyze.log");
		// The assertions on the non-ASCII exception text only pass if the analyzer decodes this
		// KSC5601 text back intact.
		Writer writer = new OutputStreamWriter(new FileOutputStream(logFile), "KSC5601");
		writer.write("[2026-12-10 10:00:00] INFO (Logic.java:1) {worker-1} start order=77\n");
		writer.write("[2026-12-10 10:00:01] INFO (Logic.java:2) {worker-2} heartbeat\n");
		writer.write("[2026-12-10 10:00:02] WARN (Logic.java:3) {worker-1} java.lang.IllegalStateException: 재고 없음\n");
		// A tab-led stack line with no timestamp; five lines yield four entries, so it must belong
		// to the entry above.
		writer.write("\tat world.Logic.run(Logic.java:3)\n");
		writer.write("[2026-12-10 10:00:03] INFO (Logic.java:4) {worker-1} end order=77\n");
		writer.close();
	}

	@Test
	public void parseAndAnalyzeLogFile() throws Exception {
		MemoryAdviser adviser = new MemoryAdviser();
		// With this pattern set, ATTR1 of worker-1 becomes "order=77".
		adviser.getInfo().setAttribute(BpelLogAnalyzeInfo.KEY_ANALYZE_ATTRIBUTE_1_INDEX, "order=[0-9]+");
		BpelLogAnalyzer analyzer = new BpelLogAnalyzer(adviser, null);
		analyzer.parse(logFile, null);
		// the last entry of the file counts too
		assertEquals(4, adviser.messages.size());
		// The logged text starts right after the thread field, so it keeps its leading space.
		assertEquals(" end order=77", adviser.messages.get(3)[3]);
		assertTrue(adviser.messages.get(2)[3].contains("재고 없음"));

		analyzer.analyze();
		assertTrue(adviser.errors.toString(), adviser.errors.isEmpty());
		// worker-1 and worker-2, each reported once.
		assertEquals(2, adviser.threadLogs.size());
		Map<String, Object> worker1 = adviser.threadLogs.get(0);
		// The start and end times come from the first and last entries of worker-1.
		assertEquals("2026-12-10 10:00:00", worker1.get(BpelLogAnalyzer.START_TIME));
		assertEquals("2026-12-10 10:00:03", worker1.get(BpelLogAnalyzer.END_TIME));
		// The WARN entry carrying an exception is worker-1's single error, and its message becomes
		// EXCEPTION_MESSAGE.
		assertEquals(1, worker1.get(BpelLogAnalyzer.CNT_ERROR));
		assertTrue(String.valueOf(worker1.get(BpelLogAnalyzer.EXCEPTION_MESSAGE)).contains("재고 없음"));
		assertEquals("order=77", worker1.get(BpelLogAnalyzer.ATTR1));
		// worker-2 has one normal heartbeat entry.
		assertEquals(1, adviser.threadLogs.get(1).get(BpelLogAnalyzer.CNT_NORMAL));
	}

	/** a thread whose log holds no exception gets a blank exception message, not "null". */
	@Test
	public void cleanThreadHasBlankExceptionMessage() throws Exception {
		MemoryAdviser adviser = new MemoryAdviser();
		BpelLogAnalyzer analyzer = new BpelLogAnalyzer(adviser, null);
		analyzer.parse(logFile, null);
		analyzer.analyze();
		// The second row is worker-2, whose only entry has no exception.
		assertEquals("worker-2", adviser.threadLogs.get(1).get("THREAD"));
		assertEquals("", adviser.threadLogs.get(1).get(BpelLogAnalyzer.EXCEPTION_MESSAGE));
	}

	@Test
	public void exceptPatternsAndThreadKeys() throws Exception {
		MemoryAdviser adviser = new MemoryAdviser();
		// Entries matching "heartbeat" are skipped, so five lines give three entries.
		adviser.setExceptPatterns(new Pattern[] { Pattern.compile("heartbeat") });
		adviser.setFindPattern(Pattern.compile("order=[0-9]+"));
		// The find pattern picks "order=77" and the keyword pattern then takes "77" from it. That
		// is why the key begins "worker-1:77:".
		adviser.setKeywordPattern(Pattern.compile("[0-9]+"));
		new BpelLogAnalyzer(adviser, null).parse(logFile, null);
		assertEquals(3, adviser.messages.size());
		String key = adviser.messages.get(0)[1];
		assertTrue(key, key.startsWith("worker-1:77:"));
		// a later entry of the same thread without the pattern keeps the thread's key
		assertEquals(key, adviser.messages.get(1)[1]);
	}
}
