/*
 * Checks JSONHandler.parse on JSON and JSONP input. The returned JSONModel holds the parsed maps,
 * lists and boxed primitives under JSON_OBJECT, and the JSONP wrapper's name under CALLBACK_NAME.
 * The second argument selects the logged mode, which the last test shows still throws
 * JSONParseException.
 */
package world.dragon.parser.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;

public class JSONHandlerTest {
	private static Object parse(String json) throws Exception {
		// Parses in unlogged mode and returns only the parsed value, not the model.
		return JSONHandler.parse(new StringReader(json), false).getAttribute(JSONModel.JSON_OBJECT, null);
	}

	@Test
	public void parsesJsonp() throws Exception {
		LibraryStart.start();
		JSONModel model = JSONHandler.parse(new StringReader("cb({\"a\": 1, \"b\": [\"x\", 2.5, {\"c\": \"\\u0041\\n\"}]})"), false);
		assertEquals("cb", model.getAttribute(JSONModel.CALLBACK_NAME, null));
		assertEquals("{a=1, b=[x, 2.5, {c=A\n}]}", model.getAttribute(JSONModel.JSON_OBJECT, null).toString());
	}

	@Test
	public void primitivesEndAnArray() throws Exception {
		LibraryStart.start();
		// Checks that a literal or a number can be the last item before "]". The whole number 1
		// comes back as a Long.
		Map<String, Object> map = (Map<String, Object>) parse("{\"a\": [true, false, null], \"b\": [1, true]}");
		assertEquals(Arrays.asList(Boolean.TRUE, Boolean.FALSE, null), map.get("a"));
		assertEquals(Arrays.asList(Long.valueOf(1), Boolean.TRUE), map.get("b"));
	}

	@Test
	public void parseStartsCleanAfterAFailedUnicodeEscape() throws Exception {
		LibraryStart.start();
		try {
			parse("{\"a\": \"x\\u00zz\"}");
			fail();
		} catch (RuntimeException expected) {
		}
		assertEquals("{a=xé}", parse("{\"a\": \"x\\u00e9\"}").toString());
	}

	@Test
	public void malformedJsonIsRejected() throws Exception {
		LibraryStart.start();
		// In order: a cut-off literal, a mismatched closing bracket, a missing colon and an
		// unknown escape.
		String[] bad = { "{\"a\": tru}", "{\"a\": 1]", "{\"a\" \"b\"}", "{\"a\": \"\\q\"}" };
		for (String json : bad) {
			try {
				parse(json);
				fail(json);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void loggedParseOfBadInputGivesTheParseError() throws Exception {
		LibraryStart.start();
		try {
			// In logged mode the parse error is still thrown as JSONParseException, not swallowed.
			JSONHandler.parse(new StringReader("{\"a\" 1}"), true);
			fail();
		} catch (JSONParseException expected) {
		}
	}
}
