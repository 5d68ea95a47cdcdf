/*
 * Runs initializer methods named by a JAR manifest. Each per-entry section name that passes
 * isValidInitializeName is loaded as a class through the given ClassFinder. Every public static
 * void method that the class declares with exactly one Attributes parameter is then called with
 * that section's attributes. Each call's success or failure goes to a listener, or to
 * DEFAULT_LISTENER when none is given. A section whose class cannot be loaded is printed and
 * skipped.
 */
package world.dragon.lang;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public final class ManifestUtil {
	/**
	 * Only getEntries sections are visited, never the main attributes. A name like "pkg.Boot" is
	 * loaded, while "pkg/Boot.class" is skipped because '/' fails the name check.
	 */
	public static final void loadInitializeClasses(Manifest manifest, ClassFinder classFinder, ManifestInitializeListener customListener) {
		ManifestInitializeListener listener = customListener == null ? DEFAULT_LISTENER : customListener;
		Map<String, Attributes> entries = manifest.getEntries();
		Set<Entry<String, Attributes>> entrySet = entries.entrySet();
		for (Entry<String, Attributes> entry : entrySet) {
			String name = entry.getKey();
			Attributes attr = entry.getValue();
			if (!isValidInitializeName(name))
				continue;
			try {
				Class clazz = classFinder.loadClass(name);
				ClassLoader localLoader = clazz.getClassLoader();
				Method[] methods = clazz.getDeclaredMethods();
				for (Method method : methods) {
					final int modifier = method.getModifiers();
					final Class<?> returnClass = method.getReturnType();
					final Class[] argClasses = method.getParameterTypes();
					if (Modifier.isPublic(modifier) && Modifier.isStatic(modifier) && returnClass
							.equals(void.class))
						if ((argClasses != null) && (argClasses.length == 1) && (argClasses[0] == Attributes.class))
							try {
								method.invoke(null, attr);
								listener.invoke(manifest, localLoader, name, attr, method);
								// The continue only moves on to the next method. A method that
								// throws is reported through the failure overload, and the
								// remaining methods are still tried.
								continue;
							} catch (Throwable thw) {
								listener.invoke(manifest, localLoader, name, attr, method, thw);
							}
				}
			} catch (Throwable t) {
				// Catching here lets one unloadable class leave later sections unaffected.
				t.printStackTrace();
			}
		}
	}

	/**
	 * Both overloads have printing bodies, so a subclass overrides only the ones it needs.
	 */
	public static abstract class ManifestInitializeListener {
		public void invoke(Manifest manifest, ClassLoader loader, String name, Attributes attr, Method method) {
			System.out.println("invoke:" + name + " from " + loader.toString());
		}

		public void invoke(Manifest manifest, ClassLoader loader, String name, Attributes attr, Method method, Throwable thw) {
			System.out.println("invoke:" + name + " from " + loader.toString());
			thw.printStackTrace();
		}
	}

	private static final ManifestInitializeListener DEFAULT_LISTENER = new ManifestInitializeListener() {

	};

	private static final char UPPER_A = 'A';
	private static final char UPPER_Z = 'Z';
	private static final char LOWER_A = 'a';
	private static final char LOWER_Z = 'z';
	private static final char NUMBER_0 = '0';
	private static final char NUMBER_9 = '9';

	/**
	 * Every character must be '.', '_', an ASCII letter or a digit. Null is rejected.
	 */
	private static final boolean isValidInitializeName(String source) {
		if (source == null)
			return false;
		final int length = source.length();
		for (int i = 0; i < length; i++) {
			final char elm = source.charAt(i);
			if ((elm == '.') || (elm == '_'))
				continue;
			if ((elm >= UPPER_A) && (elm <= UPPER_Z))
				continue;
			if ((elm >= LOWER_A) && (elm <= LOWER_Z))
				continue;
			if ((elm >= NUMBER_0) && (elm <= NUMBER_9))
				continue;
			return false;
		}
		return true;
	}
}
