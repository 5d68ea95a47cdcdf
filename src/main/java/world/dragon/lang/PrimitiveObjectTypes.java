/*
 * Shared constants for primitive and simple types. They include empty argument and parameter-type
 * arrays for reflection, two index-aligned arrays of type classes and names, short type codes
 * matching those indexes, and a lookup map from lower-case type names to classes.
 */
package world.dragon.lang;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public interface PrimitiveObjectTypes {
	public static final Object[] NULL_ARGS = {};
	public static final Class<?>[] NULL_CLASS = {};
	public static final String BLANK_STRING = new String();
	/**
	 * Aligned by index with ARRAY_PRIMITIVE_NAMES: primitives occupy 0–7, wrappers 8–15, then
	 * String at 16 and Void at 17. For example, index 5 is int.class named "integer", and index 13
	 * is Integer.class, also named "integer".
	 */
	public static final Class<?>[] ARRAY_PRIMITIVE_TYPES = {boolean.class, byte.class, char.class, double.class, float.class, int.class, long.class, short.class, Boolean.class, Byte.class, Character.class, Double.class, Float.class, Integer.class, Long.class, Short.class, String.class, Void.class};
	public static final String TYPE_NAME_OF_BOOLEAN = "boolean";
	public static final String TYPE_NAME_OF_BYTE = "byte";
	public static final String TYPE_NAME_OF_DOUBLE = "double";
	public static final String TYPE_NAME_OF_FLOAT = "float";
	public static final String TYPE_NAME_OF_INT = "int";
	public static final String TYPE_NAME_OF_SHORT = "short";
	public static final String TYPE_NAME_OF_INTEGER = "integer";
	public static final String TYPE_NAME_OF_LONG = "long";
	public static final String TYPE_NAME_OF_STRING = "string";
	public static final String TYPE_NAME_OF_NULL = "nill";
	/**
	 * This array spells int as "integer", not as TYPE_NAME_OF_INT's "int".
	 */
	public static final String[] ARRAY_PRIMITIVE_NAMES = {"boolean", "byte", "char", "double", "float", "integer", "long", "short", "boolean", "byte", "char", "double", "float", "integer", "long", "short", "string", "nill"};
	/**
	 * Filled on the first get, under that method's lock. initialize calls super.put, so it
	 * bypasses the overridden put. Every other override calls Constant.unimplements first, and
	 * none of them triggers initialize, so before the first get the backing map is empty. Lookups
	 * are case-sensitive and accept both "int"/"integer" and "char"/"character". For example,
	 * get("integer") returns int.class.
	 */
	public static final Map<String, Class> PRIMITIVE_MAP = new HashMap<String, Class>() {
		private static final long serialVersionUID = 504885525509338585L;
		boolean init = false;

		private void initialize() {
			super.put("boolean", boolean.class);
			super.put("byte", byte.class);
			super.put("char", char.class);
			super.put("character", char.class);
			super.put("double", double.class);
			super.put("float", float.class);
			super.put("int", int.class);
			super.put("integer", int.class);
			super.put("long", long.class);
			super.put("short", short.class);
			super.put("string", String.class);
			init = true;
		}

		@Override
		public synchronized Class get(Object key) {
			if (!init)
				initialize();
			return super.get(key);
		}

		public Class put(String key, Class value) {
			Constant.unimplements();
			return super.put(key, value);
		}

		public Class remove(Object key) {
			Constant.unimplements();
			return super.remove(key);
		}

		public void clear() {
			Constant.unimplements();
		}

		public boolean containsKey(Object key) {
			Constant.unimplements();
			return false;
		}

		public boolean containsValue(Object value) {
			Constant.unimplements();
			return super.containsValue(value);
		}

		public Set entrySet() {
			Constant.unimplements();
			return super.entrySet();
		}

		public Set keySet() {
			Constant.unimplements();
			return super.keySet();
		}

		public void putAll(Map m) {
			Constant.unimplements();
			super.putAll(m);
		}

		public Collection values() {
			Constant.unimplements();
			return super.values();
		}
	};

	/**
	 * Each code equals that class's index in ARRAY_PRIMITIVE_TYPES. SHORT_TYPE 0x07 is
	 * short.class, INTEGER_CLASS 0x0D is Integer.class and STRING_CLASS 0x10 is String.class,
	 * while Void at index 17 has no code.
	 */
	public static final short BOOLEAN_TYPE = 0x00;
	public static final short BYTE_TYPE = 0x01;
	public static final short CHAR_TYPE = 0x02;
	public static final short DOUBLE_TYPE = 0x03;
	public static final short FLOAT_TYPE = 0x04;
	public static final short INTEGER_TYPE = 0x05;
	public static final short LONG_TYPE = 0x06;
	public static final short SHORT_TYPE = 0x07;
	public static final short BOOLEAN_CLASS = 0x08;
	public static final short BYTE_CLASS = 0x09;
	public static final short CHAR_CLASS = 0x0A;
	public static final short DOUBLE_CLASS = 0x0B;
	public static final short FLOAT_CLASS = 0x0C;
	public static final short INTEGER_CLASS = 0x0D;
	public static final short LONG_CLASS = 0x0E;
	public static final short SHORT_CLASS = 0x0F;
	public static final short STRING_CLASS = 0x10;
	public static final String TYPE_NAME_OF_BINARY = "binary";
	public static final String TYPE_NAME_OF_CYCLE_IDC = "cycle-idc";
	public static final String TYPE_NAME_OF_LIST = "list";
}
