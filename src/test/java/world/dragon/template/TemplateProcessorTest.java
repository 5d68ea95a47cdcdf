/*
 * Checks the default template processor reached through TemplateProcessorFactory, and a boot
 * loader that fills XML from an INI entry.
 */
package world.dragon.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.digest.XMLResourceLoader;
import world.dragon.util.INIEntry;

public class TemplateProcessorTest {
	@Test
	public void fillsTemplatesThroughDefaultProcessor() throws Exception {
		LibraryStart.start();
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("name", "dragon");
		values.put("count", 3);
		TemplateProcessorFactory factory = TemplateProcessorFactory.getFactory();
		// A null processor id picks the default processor, and the undefined ${none} renders as
		// empty text.
		assertEquals("Hello dragon, 3 jobs.", factory.convert("Hello ${name}, ${count} jobs${none}.", null, values));

		TemplateInformation info = factory.create(null, "greet", "Hi ${name}", "UTF-8");
		// create registers the template under its name, so lookup returns the same instance.
		assertSame(info, factory.lookupTemplate(null, "greet"));
		StringWriter writer = new StringWriter();
		info.process(values, writer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		info.process(values, out);
		// Writing to a writer and to a UTF-8 byte stream gives the same text.
		assertEquals("Hi dragon/Hi dragon", writer + "/" + out.toString("UTF-8"));

		Properties props = new Properties();
		props.setProperty("x", "1");
		// Only x is in props, so with these arguments ${y} is left unchanged in the output.
		assertEquals("1 ${y}", CommonTemplateUtil.getConvertString("${x} ${y}", props, "${", "}", true));
	}

	@Test
	public void bootLoaderFillsXmlFromIniEntry() throws Throwable {
		LibraryStart.start();
		String ini = "@world.dragon.template.boot\nname=dragon\ncount=3\n";
		// The INI text is loaded from an in-memory UTF-8 stream.
		List<INIEntry> entries = XMLResourceLoader.loadInitialFile(new ByteArrayInputStream(ini.getBytes("UTF-8")), "UTF-8", false);
		Map<?, ?> loaded = (Map<?, ?>) entries.get(0).getInstance()[0];
		assertEquals("Hello dragon", loaded.get("greeting"));
		// count comes back as the integer 3, not as the text from the INI line.
		assertEquals(3, loaded.get("count"));
	}
}
