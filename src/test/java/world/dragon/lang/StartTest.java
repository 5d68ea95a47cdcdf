/*
 * Checks what LibraryStart.start() registers, namely a default template processor and value
 * finders. It also checks which manifest entry names ManifestUtil.loadInitializeClasses passes to
 * its ClassFinder. For a class it loads, the manifest loader calls the static hook
 * load(Attributes) with that entry's attributes, and the hook records the Tag value in LOADED.
 */
package world.dragon.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.template.TemplateProcessorFactory;
import world.dragon.util.convertor.ValueFinderContext;

public class StartTest {
	@Test
	public void startRegistersProcessorsAndFinders() throws Exception {
		LibraryStart.start();
		assertNotNull(TemplateProcessorFactory.getFactory().getDefaultTemplateProcessor());
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("x", "y");
		// ${x} is replaced from the map; the finder spec with 1 and 4 resolves to the Integer 5.
		assertEquals("a y b", TemplateProcessorFactory.getFactory().convert("a ${x} b", null, map));
		assertEquals(Integer.valueOf(5),
				ValueFinderContext.getContext().extractValueFinder("@@.IntegerCompositeValueFinder:=1,4", Integer.class));
	}

	/**
	 * Static so that the loader's call to load can be seen by the test; its entries stay for as
	 * long as the class stays loaded.
	 */
	public static final List<String> LOADED = new ArrayList<String>();

	public static final void load(Attributes attr) {
		LOADED.add(attr.getValue("Tag"));
	}

	@Test
	public void onlyValidClassNamesAreLoaded() throws Exception {
		Manifest manifest = new Manifest();
		// Three entries: this class's name with Tag=valid, a name ending in $x, and a
		// slash-separated path. The asked list shows that only the first reaches the ClassFinder.
		manifest.getEntries().put(StartTest.class.getName(), new Attributes());
		manifest.getEntries().get(StartTest.class.getName()).putValue("Tag", "valid");
		manifest.getEntries().put(StartTest.class.getName() + "$x", new Attributes());
		manifest.getEntries().put("world/dragon/lang/StartTest", new Attributes());
		final List<String> asked = new ArrayList<String>();
		ManifestUtil.loadInitializeClasses(manifest, new ClassFinder() {
			public Class loadClass(String name) throws ClassNotFoundException {
				asked.add(name);
				return Class.forName(name);
			}
		}, null);
		assertEquals(1, asked.size());
		assertTrue(LOADED.contains("valid"));
		assertFalse(asked.contains("world/dragon/lang/StartTest"));
	}
}
