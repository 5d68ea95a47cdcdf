/*
 * Reads the first META-INF/MANIFEST.MF the classpath offers and passes it to
 * ManifestUtil.loadInitializeClasses with a ClassFinder that uses Class.forName. Only after that
 * does it ask the template factory to convert a text and print the result.
 */
package world.dragon.example;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Manifest;

import world.dragon.lang.ClassFinder;
import world.dragon.lang.ManifestUtil;
import world.dragon.template.TemplateProcessorFactory;

/**
 * The README example: start the library from its manifest, then fill a ${} template.
 */
public final class Example {
	public static void main(String[] args) throws Exception {
		InputStream in = Example.class.getResourceAsStream("/META-INF/MANIFEST.MF");
		Manifest manifest = new Manifest(in);
		in.close();
		ManifestUtil.loadInitializeClasses(manifest, new ClassFinder() {
			public Class loadClass(String name) throws ClassNotFoundException {
				return Class.forName(name);
			}
		}, null);

		// The keys match the ${name} and ${count} placeholders in the template below.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("name", "dragon");
		values.put("count", 3);
		System.out.println(TemplateProcessorFactory.getFactory().convert("Hello ${name}, ${count} jobs.", null, values));
	}
}
