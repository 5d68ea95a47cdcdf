/*
 * Renders FreeMarker templates through the factory. It checks how map values are wrapped, the
 * extra built-ins and directives, shared variables, errors that stop rendering, and output
 * charsets. make starts the library and creates a template. render converts a template against a
 * map that the template may write into. renderError expects a RuntimeException, and causedBy
 * searches the cause chain for a message fragment.
 */
package world.dragon.template.freemarker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.template.TemplateInformation;
import world.dragon.template.TemplateProcessorFactory;
import world.dragon.template.freemarker.model.TemplateDelegateModel;
import world.dragon.util.AttrBaseModel;
import world.dragon.util.SelectorWrapper;
import world.dragon.util.param.CommonDataSheet;

public class FreemarkerTemplateProcessorTest {

	/**
	 * A null name creates an unnamed template.
	 */
	private static TemplateInformation make(String name, String raw) throws Exception {
		LibraryStart.start();
		return TemplateProcessorFactory.getFactory().create(FreemarkerTemplateProcessor.ID, name, raw, "UTF-8");
	}

	private static String render(String raw, Map<String, Object> map) throws Exception {
		return make(null, raw).convert(map);
	}

	/**
	 * Returns the thrown exception; the return after fail is never reached.
	 */
	private static Throwable renderError(String raw) throws Exception {
		try {
			render(raw, new HashMap<String, Object>());
		} catch (RuntimeException e) {
			return e;
		}
		fail("no error for " + raw);
		return null;
	}

	/**
	 * String.valueOf turns a null message into "null" instead of failing, so the search moves on
	 * to the cause.
	 */
	private static boolean causedBy(Throwable thw, String text) {
		for (; thw != null; thw = thw.getCause()) {
			if (String.valueOf(thw.getMessage()).contains(text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void rendersEveryWrappedTypeAndBuiltIn() throws Exception {
		Map<String, Object> inner = new HashMap<String, Object>();
		inner.put("k", "v");
		CommonDataSheet sheet = new CommonDataSheet();
		sheet.setHeaders(new String[] { "name" });
		sheet.addRecords(new Object[] { "a" });
		sheet.addRecords(new Object[] { "b" });
		AttrBaseModel attr = new AttrBaseModel() {
		};
		attr.setAttribute("a", "av");

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("m", inner);
		map.put("l", Arrays.asList("x", "y"));
		map.put("sheet", sheet);
		map.put("yes", Boolean.TRUE);
		map.put("n", Integer.valueOf(21));
		map.put("attr", attr);
		map.put("err", new IllegalStateException("boom"));
		// Current year, compared with the output of the time built-in using format yyyy.
		String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

		// Each field is separated by |, which lets the assertions below check the output piece by
		// piece.
		TemplateInformation info = make("j29", "${m.k}|<#list l as e>${e}</#list>|<#list sheet as r>${r.name}</#list>"
				+ "|${yes?string('Y','N')}|${(n*2)?c}|${attr.a}|${err}"
				+ "|${method('unique')?length gt 0}|${method('iNow')?c?length}|${method('sNow')?length}|${method('time','yyyy')}"
				+ "|${containKey('m')?string}/${containKey('zz')?string}|${int('12')}/${int('ff','16')}"
				+ "|<@assign who='w'/>${who}|<@substring source='abcdef' from='1' to='3'/>"
				+ "|<@formatDate time='20240102030405000' format='yyyy/MM/dd'/>"
				+ "|<@load var='isErr' clazz='world.dragon.template.freemarker.model.ExceptionCheckModel'/>"
				+ "${isErr('err')?string('E','-')}${isErr('n')?string('E','-')}");
		String out = info.convert(map);
		// Field 6 holds the exception's text.
		String[] parts = out.split("\\|");
		// The first six fields are compared exactly, up to the pipe after av; the exception field
		// is only checked for boom.
		assertEquals(out, "v|xy|ab|Y|42|av", out.substring(0, out.indexOf("|", out.indexOf("av"))));
		assertTrue(out, parts[6].contains("boom"));
		// unique is non-empty, iNow is 13 characters and sNow is 17. int reads 12 as decimal and
		// ff as base 16, which is 255. substring from 1 to 3 gives bc, and isErr is true only for
		// the exception.
		assertEquals(out, "true|13|17|" + year + "|true/false|12/255|w|bc|2024/01/02|E-",
				out.substring(out.indexOf("|", out.indexOf("boom")) + 1));
		// assign writes into the caller's map, not only into the template.
		assertEquals("w", map.get("who"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		make("j29b", "${m.k}${(n+1)?c}").process(map, bytes);
		assertEquals("v22", bytes.toString("UTF-8"));
		map.put("e", new HashMap<String, Object>());
		// An empty map has no content and a filled one does.
		assertEquals("false/true", render("${e?has_content?c}/${m?has_content?c}", map));
	}

	@Test
	public void delegateDirectiveStoresBodyOnlyWhenGiven() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		assertEquals("1", render("<@assign a='1'/>${a}", map));
		// With no body, no body entry is stored in the map.
		assertFalse(map.toString(), map.containsKey(TemplateDelegateModel.KEY_EVALUATE_BODY));

		// A body is rendered, here the value of z, and stored in the map.
		assertEquals("2", render("<#assign z='body'><@assign b='2'>${z}</@assign>${b}", map));
		assertEquals("body", map.get(TemplateDelegateModel.KEY_EVALUATE_BODY));
	}

	@Test
	public void selectorSwitchesBetweenListAndRecord() throws Exception {
		CommonDataSheet sheet = new CommonDataSheet();
		sheet.setHeaders(new String[] { "name" });
		sheet.addRecords(new Object[] { "a" });
		sheet.addRecords(new Object[] { "b" });
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("s", sheet);
		// Listing the sheet twice gives both rows each time. s.name reads the first row, and a
		// later list still gives every row.
		assertEquals("ab|ab|a|ab", render("<#list s as r>${r.name}</#list>|<#list s as r>${r.name}</#list>"
				+ "|${s.name}|<#list s as r>${r.name}</#list>", map));
	}

	@Test
	public void sharedVariableCanBeTakenAway() throws Exception {
		LibraryStart.start();
		FreemarkerTemplateProcessor processor = FreemarkerTemplateProcessor.getProcessor();
		processor.setSharedVariable("shared7", (Object) "sv");
		try {
			assertEquals("sv", render("${shared7}", new HashMap<String, Object>()));
		} finally {
			// Removed in finally so no later template sees the shared variable.
			processor.removeSharedVariable("shared7");
		}
		// After removal the variable renders as empty.
		assertEquals("[]", render("[${shared7}]", new HashMap<String, Object>()));
	}

	@Test
	public void builtInErrorsStopTheRendering() throws Exception {
		assertTrue(causedBy(renderError("${method('nope')}"), "cannot find sub node:nope"));
		assertTrue(causedBy(renderError("${method('time')}"), "process sub node error:time"));
		// A class that is not a template model fails differently from a class that cannot be
		// found.
		assertTrue(causedBy(renderError("<@load var='x' clazz='java.lang.String'/>"), "is not template model"));
		assertTrue(causedBy(renderError("<@load var='x' clazz='no.such.Model'/>"), "load template model error"));
	}

	@Test
	public void listOverSelectorGivesEachRow() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sel", SelectorWrapper.wrap(Arrays.<Object>asList(Collections.singletonMap("name", "kim"),
				Collections.singletonMap("name", "lee"))));
		assertEquals("kim;lee;", render("<#list sel as r>${r.name};</#list>", map));
	}

	@Test
	public void streamOutputUsesTheTemplateCharset() throws Exception {
		LibraryStart.start();
		TemplateInformation info = TemplateProcessorFactory.getFactory().create(FreemarkerTemplateProcessor.ID, "euc",
				new ByteArrayInputStream("\ud55c${s}".getBytes("EUC-KR")), "EUC-KR");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		info.process(Collections.singletonMap("s", "\uae00"), bytes);
		// The output bytes are exactly the EUC-KR encoding of both characters.
		assertArrayEquals("\ud55c\uae00".getBytes("EUC-KR"), bytes.toByteArray());
	}

	@Test
	public void intBuiltInReadsThePlainNumber() throws Exception {
		// A number literal passes through int, and ?c prints it without grouping.
		assertEquals("1234567", render("${int(1234567)?c}", new HashMap<String, Object>()));
	}
}
