/*
 * Checks that CharactorStreamAnalyzer decodes a byte stream with the given charset and hands parse
 * one trimmed line at a time, splitting on CRLF, LF and CR alike.
 */
package world.dragon.analyze;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import world.dragon.LibraryStart;

public class CharactorStreamAnalyzerTest {
	@Test
	public void streamIsCutIntoTrimmedLines() throws Exception {
		LibraryStart.start();
		final List<Object> found = new ArrayList<Object>();
		CharactorStreamAnalyzer analyzer = new CharactorStreamAnalyzer() {
			protected void parse(String text) {
				fire(new AnalyzeEvent(AnalyzeEvent.TYPE_FOUND, text));
			}
		};
		analyzer.addEventListener(new AnalyzeEventListener() {
			protected void fire(AnalyzeEvent event) {
				found.add(event.getArg());
			}
		});
		// The blank line between CRLF and LF must yield no entry, and the accented word shows the
		// bytes were decoded as UTF-8.
		analyzer.parse(new ByteArrayInputStream(" first \r\n\n\u00e9t\u00e9\rlast ".getBytes("UTF-8")), "UTF-8");
		assertEquals(Arrays.asList("first", "\u00e9t\u00e9", "last"), found);
	}
}
