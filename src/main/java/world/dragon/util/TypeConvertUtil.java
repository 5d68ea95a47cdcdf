/*
 * Converts a value to a requested class. A value that already fits passes through; otherwise
 * strings, the boxed and big number types, booleans and characters are made from the value or its
 * text. getParamValueBaseOnType reports a failure by returning a ClassCastException instead of
 * throwing it, and convert decides whether to throw it or return null. Other helpers resolve
 * primitive type names, search a list by identity, copy any array into Object[] and compare values
 * deeply.
 */
package world.dragon.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Objects;

import world.dragon.lang.DigestClassLoader;
import world.dragon.lang.PrimitiveObjectTypes;

/**
 * 값의 형 변환 도우미.
 */
public final class TypeConvertUtil {
	private TypeConvertUtil() {
	}

	public static final <T> T convert(Object value, Class<T> type) {
		return convert(value, type, true);
	}

	/**
	 * value 를 type 으로 바꾼다. 바꿀 수 없으면 exception 이 true 일 때 예외, 아니면 null.
	 */
	@SuppressWarnings("unchecked")
	public static final <T> T convert(Object value, Class<T> type, boolean exception) {
		Object ret = getParamValueBaseOnType(type, value);
		// ret != value keeps an input that is itself a RuntimeException, and already of the target
		// type, from being taken for a failure.
		if (ret != value && ret instanceof RuntimeException) {
			if (exception) {
				throw (RuntimeException) ret;
			}
			return null;
		}
		return (T) ret;
	}

	/**
	 * value 를 type 으로 바꾼 값, 바꿀 수 없으면 그 이유인 RuntimeException 을 돌려준다.
	 */
	public static final Object getParamValueBaseOnType(Class type, Object value) {
		if (value == null || type == null) {
			// A null value or type returns the value unchanged, so convert gives null for null
			// input.
			return value;
		}
		// Primitive types are boxed first, so int.class accepts an Integer as it is.
		Class target = toObjectClass(type);
		if (target.isInstance(value)) {
			return value;
		}
		try {
			if (target == String.class) {
				return value.toString();
			}
			// Number, its boxed subclasses and the big types go through toNumber. A
			// NumberFormatException there, including the one for a Number subclass not listed,
			// becomes the returned failure along with its message.
			if (Number.class.isAssignableFrom(target)) {
				return toNumber(target, value);
			}
			if (target == Boolean.class) {
				String source = value.toString().trim();
				// Only true or false, in any case and with surrounding spaces ignored, converts;
				// yes or 1 fall through to the failure.
				if ("true".equalsIgnoreCase(source) || "false".equalsIgnoreCase(source)) {
					return Boolean.valueOf(source);
				}
			} else if (target == Character.class) {
				String source = value.toString();
				// Only one-character text converts, e.g. A; empty text or AB fails.
				if (source.length() == 1) {
					return Character.valueOf(source.charAt(0));
				}
			}
		} catch (NumberFormatException e) {
			return new ClassCastException(StringUtils.getSequenceMappedMessage("cannot.convert.type",
					value.getClass().getName(), type.getName(), e.getMessage()));
		}
		return new ClassCastException(StringUtils.getSequenceMappedMessage("cannot.convert.type",
				value.getClass().getName(), type.getName()));
	}

	private static final Object toNumber(Class target, Object value) {
		// A Number source goes through the Number accessors without range checks, so 3.9 to
		// Integer gives 3 and 300 to Byte gives 44.
		if (value instanceof Number) {
			Number number = (Number) value;
			if (target == Integer.class) return number.intValue();
			if (target == Long.class) return number.longValue();
			if (target == Short.class) return number.shortValue();
			if (target == Byte.class) return number.byteValue();
			if (target == Float.class) return number.floatValue();
			if (target == Double.class) return number.doubleValue();
		}
		// Other sources, and Number sources aimed at BigInteger, BigDecimal or Number, are parsed
		// from their trimmed text; e.g. " 12 " to Long gives 12, while 1.5 to BigInteger throws.
		String source = value.toString().trim();
		if (target == Integer.class) return Integer.valueOf(source);
		if (target == Long.class) return Long.valueOf(source);
		if (target == Short.class) return Short.valueOf(source);
		if (target == Byte.class) return Byte.valueOf(source);
		if (target == Float.class) return Float.valueOf(source);
		if (target == Double.class) return Double.valueOf(source);
		if (target == BigInteger.class) return new BigInteger(source);
		// Plain Number is met with a BigDecimal, but only for values that are not already a
		// Number, since those returned earlier.
		if (target == BigDecimal.class || target == Number.class) return new BigDecimal(source);
		throw new NumberFormatException(source);
	}

	private static final Class toObjectClass(Class type) {
		if (!type.isPrimitive()) return type;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == boolean.class) return Boolean.class;
		if (type == double.class) return Double.class;
		if (type == float.class) return Float.class;
		if (type == short.class) return Short.class;
		if (type == byte.class) return Byte.class;
		if (type == char.class) return Character.class;
		// void.class is the only primitive left here, and it maps to Void.
		return Void.class;
	}

	/** 기본형 (또는 string) 의 이름이면 그 클래스, 아니면 null. */
	public static final Class getPrimitiveClass(String name) {
		return PrimitiveObjectTypes.PRIMITIVE_MAP.get(name);
	}

	/** 기본형의 이름이면 그 클래스, 아니면 그 이름의 클래스. */
	public static final Class getPrimitiveClassType(String name) {
		return DigestClassLoader.loadSharedClass(name);
	}

	/** "int" 이면 Integer.class 처럼 기본형을 객체형으로. */
	public static final Class getObjectClassType(String name) {
		return toObjectClass(getPrimitiveClassType(name));
	}

	/** 같은 객체 (identity) 의 위치, 없으면 -1. */
	public static final int getObjectIndex(List list, Object obj) {
		for (int i = 0, size = list.size(); i < size; i++) {
			if (list.get(i) == obj) {
				return i;
			}
		}
		return -1;
	}

	/** 어떤 배열이든 Object[] 로. */
	public static final Object[] extractArray(Object array) {
		// Object arrays are returned as they are, not copied. Primitive arrays are boxed element
		// by element, and an argument that is not an array makes Array.getLength throw
		// IllegalArgumentException.
		if (array instanceof Object[]) {
			return (Object[]) array;
		}
		int length = Array.getLength(array);
		Object[] ret = new Object[length];
		for (int i = 0; i < length; i++) {
			ret[i] = Array.get(array, i);
		}
		return ret;
	}

	public static final boolean compareObject(Object source, Object target) {
		// Nested arrays are compared by content, and two nulls are equal.
		return Objects.deepEquals(source, target);
	}

	public static final boolean getBoolean(Object value) {
		// Null gives false, and text that cannot be converted throws the ClassCastException.
		Boolean ret = convert(value, Boolean.class, true);
		return ret != null && ret.booleanValue();
	}

	public static final int getInteger(Object value) {
		Integer ret = convert(value, Integer.class, true);
		// Null gives 0, and a value that cannot be converted throws.
		return ret == null ? 0 : ret.intValue();
	}
}
