package world.dragon.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;

/**
 * Constant 클래스에 존재하는 상수값들을 Case형태로 사용하기 위해 사용합니다.
 * 상수의 변수명과 prefix를 제거한 변수명와의 사상값을 유지합니다.<br>
 */
public final class ClassConstantsMap
{
	public static final String UNKNOWN = "~unknown~";
	/**
	 * Keys are field names with the prefix removed. Values are the constants widened to long.
	 */
	final ArrayMap<String, Long> map = new ArrayMap<String, Long>();

	public ClassConstantsMap(Class[] classes, String prefix)
	{
		Class clazz;
		for(int i=0, len = classes.length; i < len; i++)
		{
			clazz = classes[i];
			extractClassConstantsMap(clazz, prefix, map);
		}
	}

	public ClassConstantsMap(Class clazz, String prefix)
	{
		extractClassConstantsMap(clazz, prefix, map);
	}
	
	public final void appendConstants(Class clazz, String prefix)
	{
		extractClassConstantsMap(clazz, prefix, map);
	}

	public final long getConstantValue(String name)
	{
		final Long value = map.get(name);
		// Long.MIN_VALUE means no constant is registered under that name.
		return value == null ? Long.MIN_VALUE : value.longValue();
	}
	
	public final String getConstantName(long type){return getConstantName(type,"unknown:" + String.valueOf(type));}
	public final String getConstantName(long type, String defaultValue)
	{
		// This is a reverse lookup by value. For an unknown value the two-argument form returns
		// defaultValue, and the one-argument form returns, for example, "unknown:42".
		final String name = map.getKey(type);
		return name == null ? defaultValue : name;
	}
	
	/**
	 * 새로운 상태에 대한 상수값을 등록합니다.
	 * @param name 이름
	 * @param code 상수값
	 */
	public synchronized final void registConstant(String name, long code)
	{
		map.put(name, code);
	}
	
	public final boolean containConstantKey(int key)
	{
		// The key is widened to long because values are stored as Long.
		return map.containsValue((long) key);
	}
	
	public final ArrayMap<String,Long> getMap(){return map;}
	
	/**
	 * 상수값을 가진 객체에 대해서 변수명과 정수형 상수값의 컬렉션을 생성한다.
	 * 주어진 상수값의 이름이 prefix로 시작되어야만 하며, 컬렉션의 키는 prefix를 제거한 변수명이다.
	 * 증복되는 값이 존재할 경우 이전값을 무시하고 차후의 값을 사용한다.
	 * 
	 * @param clazz 물리적 Class객체
	 * @param prefix 정적변수명 접두명으로, null인경우 모든 필드를 대상으로 한다.
	 * @param map 컬렉션객체, 객체생성주체가 외부에서 주어지는 형태이다.
	 */
	static final void extractClassConstantsMap(Class clazz, String prefix, Map<String, Long> map)
	{
		// getDeclaredFields covers only fields declared by clazz itself, not inherited ones.
		Field[] fields = clazz.getDeclaredFields();

		long code;
        for(int i=0, len = fields.length; i<len; i++)
        {
            Field field = fields[i];
			if(prefix != null)
			{
				final String name = field.getName();
				if(!name.startsWith(prefix)) continue;
			}

            code = isValidField(field,prefix);
			// Skips unreadable fields (Long.MIN_VALUE) and non-constant fields
			// (Integer.MIN_VALUE). A constant whose value equals Integer.MIN_VALUE is therefore
			// skipped as well.
			if(code != Long.MIN_VALUE && code != Integer.MIN_VALUE)
			{
				// With prefix "EVENT_", the field EVENT_START is stored under "START". A later
				// field with the same stripped name replaces the earlier value.
				final Long tmp = map.put(prefix == null ? field.getName() : field.getName().substring(prefix.length()), code);
				if(tmp != null && tmp.intValue() != code)
				{//기존의 값을 대체한 경우
				}
			}
        }
	}
	
	/**
	 * 상수값을 정수형태로 가진 객체에 대해서 정수타입배열을 생성한다.
	 * 주어진 상수값의 이름이 prefix로 시작되어야만 하며 정수타입으로 된 상수값을 가져온다.
	 * 
	 * @param clazz 물리적 Class객체
	 * @param prefix 정적변수명 접두명으로, null인경우 모든 필드를 대상으로 한다.
	 * @return 정수형상수값의 배열
	 */
	public static final long[] extractConstants(Class clazz, String prefix)
	{
		long code;
        ArrayList<Long> list = new ArrayList<Long>();
		// The result follows getDeclaredFields order, which the JVM does not guarantee.
		Field[] fields = clazz.getDeclaredFields();
        for(int i=0, len = fields.length; i<len; i++)
        {
            Field field = fields[i];
            code = isValidField(field,prefix);
			if(code != Integer.MIN_VALUE) list.add(code);
        }

		final int size = list.size();
		long[] result = new long[size];
		for(int i=0; i< size; i++) result[i] = list.get(i);
        return result;
	}

    /**
     * 해당필드가 byte, short, int, long 형태의 public static final 변수인지 여부에 따라
     * 값을 반환한다.
     *
     * @param field Class 객체의 정적상수필드
	 * @param prefix 필수조건이 되는 변수명 접두사
     * @return 정수타입 public static final 값인 경우 상수값을, 값을 읽지 못하면 Long.MIN_VALUE, 그 외에는 Integer.MIN_VALUE
     */
    private final static long isValidField(Field field, String prefix)
    {
        // 변수의 이름이 prefix로 시작되어야한다.
		final int mod = field.getModifiers();

		// Integer.MIN_VALUE marks "not a usable constant"; Long.MIN_VALUE marks a read failure.
		// Callers depend on this distinction.
		if(prefix != null && !field.getName().startsWith(prefix)) return Integer.MIN_VALUE;

        if (!(Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod)))
        {
            return Integer.MIN_VALUE;
        }
		field.setAccessible(true);
        if(field.getType().equals(byte.class))
		{
			byte code;
			try
			{
				// The receiver is null because the field is static.
				code = field.getByte(null);
			}catch(Throwable thw)
			{
				return Long.MIN_VALUE;
			}
			return code;
		}
        if(field.getType().equals(short.class))
		{
			short code;
			try
			{
				code = field.getShort(null);
			}catch(Throwable thw)
			{
				return Long.MIN_VALUE;
			}
			return code;
		}
        if(field.getType().equals(int.class))
		{
			int code;
			try
			{
				code = field.getInt(null);
			}catch(Throwable thw)
			{
				return Long.MIN_VALUE;
			}
			return code;
		}
        if(field.getType().equals(long.class))
		{
			try
			{
				long code = field.getLong(null);
				return code;
			}catch(Throwable thw)
			{
				return Long.MIN_VALUE;
			}
		}else
		{
			return Integer.MIN_VALUE;
		}
    }
}
// end of ClassConstantsMap class
