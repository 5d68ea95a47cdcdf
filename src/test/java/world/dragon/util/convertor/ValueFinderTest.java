/*
 * Checks ValueFinderContext, which runs the finder class named after @@ on the text after :=, and
 * ParameterFunctionContext, which calls a registered function with the text after its name and
 * first dot.
 */
package world.dragon.util.convertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.lang.FilteredException;

public class ValueFinderTest {
	public static final class Upper implements IValueFinder {
		public Object extract(String value) {
			return value.toUpperCase();
		}
	}

	@Test
	public void findersAndParameterFunctions() throws Exception {
		LibraryStart.start();
		ValueFinderContext context = ValueFinderContext.getContext();
		// An unknown class or text without @@ gives null, while a result that is not of the
		// requested type throws.
		assertEquals("ABC", context.extractValueFinder("@@" + Upper.class.getName() + ":=abc", String.class));
		assertNull(context.extractValueFinder("@@no.such.DragonFinder:=abc", String.class));
		assertNull(context.extractValueFinder("plain text", String.class));
		try {
			context.extractValueFinder("@@" + Upper.class.getName() + ":=abc", Integer.class);
			fail("wrong type handed out");
		} catch (RuntimeException expected) {
		}

		ParameterFunctionContext functions = ParameterFunctionContext.getContext();
		functions.registFunction("dragon_echo", new ParameterFunction() {
			public Object evaluate(String syntax) {
				return "echo:" + syntax;
			}
		});
		// "dragon_echo.a.b" passes a.b, and without a dot the function gets null; an unregistered
		// name throws FilteredException with code 131071.
		assertEquals("echo:a.b", functions.evaluate("dragon_echo.a.b"));
		assertEquals("echo:null", functions.evaluate("dragon_echo"));
		assertEquals(8, String.valueOf(functions.evaluate("current_YYYYMMDD")).length());
		try {
			functions.evaluate("dragon_missing");
			fail("missing function evaluated");
		} catch (FilteredException e) {
			assertEquals(131071, e.getErrorCode());
		}
	}
}
