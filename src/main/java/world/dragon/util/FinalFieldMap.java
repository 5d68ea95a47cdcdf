package world.dragon.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Maps constant names to values taken from public static final fields; a reverse lookup miss gives
 * UNKNOWN.
 */
public final class FinalFieldMap<T> {

	public final static String UNKNOWN = "~unknown~";

	// encapsulate a map
	final ArrayMap<String, T> map = new ArrayMap<String, T>();

	public FinalFieldMap(Class clazz, String prefix, boolean fullPath) {
		appendConstants(clazz, prefix, fullPath);
	}

	public final void appendConstants(Class clazz, String prefix, boolean fullPath) {
		extractClassConstantsMap(clazz, prefix, fullPath, map);
	}

	public final T getConstantValue(String name) {
		return map.get(name);
	}

	public final String getConstantName(T value) {
		return getConstantName(value, UNKNOWN);
	}

	public final String getConstantName(T value, String defaultValue) {
		String name = map.getKey(value);
		return name == null ? defaultValue : name;
	}

	public final synchronized void registConstant(String key, T value) {
		map.put(key, value);
	}

	public final boolean containConstantName(String key) {
		return map.containsKey(key);
	}

	public final boolean containConstantValue(T value) {
		return map.containsValue(value);
	}

	public final SequenceMap<String, T> getMap() {
		return map.getGhostMap();
	}

	/**
	 * Collects the public static final fields of the class, its interfaces and
	 * superclasses into the map as field name to value; names already present are kept.
	 */
	// prefix use null if no sub-categories
	static final void extractClassConstantsMap(Class clazz, String prefix, boolean fullPath, Map map) {
		if (clazz == null)
			return;

		Field[] fields = clazz.getDeclaredFields();
		Object value;
		String key;
		for (int i = 0, length = fields.length; i < length; i++) {
			Field field = fields[i];
			if ((value = isValidField(field, prefix)) != null) {
				// With a prefix and fullPath false, the prefix is cut off: prefix "TYPE_" and
				// field TYPE_TEXT give key "TEXT".
				key = prefix == null || fullPath ? field.getName() : field.getName().substring(prefix.length());
				// The first name found wins: the class's own fields come first, then interfaces,
				// then superclasses.
				if (!map.containsKey(key))
					map.put(key, value);
			}
		}
		Class[] interfaces = clazz.getInterfaces();
		for (int i = 0, length = interfaces.length; i < length; i++) {
			extractClassConstantsMap(interfaces[i], prefix, fullPath, map);
		}
		Class superClass = clazz.getSuperclass();
		extractClassConstantsMap(superClass, prefix, fullPath, map);
	}

	/**
	 * Returns the value of a public static final field whose name starts with
	 * the prefix, or null if the field does not qualify or cannot be read.
	 */
	private final static <T> T isValidField(Field field, String prefix) {

		int mod = field.getModifiers();
		// A constant holding null is treated like an unqualified field and is skipped.
		if (!((prefix == null || field.getName().startsWith(prefix)) && Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod))) {
			return null;
		}
		T code;
		try {
			// The cast is unchecked, so a value of the wrong type fails only where it is used.
			code = (T) field.get(null);
		} catch (Throwable thw) {
			return null;
		}
		return code;
	}
}
