package world.dragon.util;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import world.dragon.io.IOUtil;
import world.dragon.lang.Constant;
import world.dragon.lang.DebugStack;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;

/**
 * Properties로부터 환경변수 및 설정값을 로드하여 관리한다.
 */
public final class CommonConfigure
{
	// 이 클래스에 대한 echo 설정은 static으로 이루어지므로 system속성으로 판단한다.
	private static final boolean ECHO = System.getProperty("verbos", "false").equalsIgnoreCase("true") ;

	/**
	 * Must stay above the static block that loads into it, because static initializers run in
	 * textual order.
	 */
	private static final ValueChainedProperties prop = new ValueChainedProperties(true);

	static
	{
		// env.uri, when set, takes precedence over env.path. The path is resolved by the system
		// class loader and defaults to env.properties. A missing resource loads nothing and raises
		// no error.
		String uri = System.getProperty("env.uri");
		final String path = System.getProperty("env.path", "env.properties");

		if(ECHO)
		{
			System.out.println("CommonConfigure initialize");
			System.out.println("check for config uri:" + String.valueOf(uri));
			System.out.println("check for config path:" + String.valueOf(path));
		}
		InputStream in = null;
		try
		{
			in = uri == null ? ClassLoader.getSystemResourceAsStream(path) : IOUtil.getInputStream(uri);
			if(in != null) load(in);
		}finally
		{
			ObjectFinalizer.close(in);
		}
		if(ECHO) System.out.println("check for config values:" + Descripter.makeDescription(prop.getValueMap()));
	}

	// .. 설정값이 정의되어 있지 않는 상태에서 디폴트값을 만들 수 있는 table 테이블
	private static final ArrayMap<String,CommonConfigureEntry> entries;

	/**
	 * entries is assigned only after the loading block above. Code reached during loading must not
	 * use it.
	 */
	static
	{
		entries = new ArrayMap<String,CommonConfigureEntry>();
	}

	private CommonConfigure(){}

	public final String trim(Object obj)
	{
		if(obj == null) return new String();
		return obj.toString().trim();
	}

	/**
	 * 리소스파일로 부터 설정값을 로드한다.
	 * @param clazz
	 * @param name
	 * @throws Exception
	 */
	public static final void initFromResource(Class clazz, String name) throws Exception
	{
		InputStream in = null;
		try
		{
			in = clazz.getResourceAsStream(name);
			if(in != null) load(in);
		}finally
		{
			ObjectFinalizer.close(in);
		}
	}

	/**
	 * 파일로부터 주어진 charset으로 설정값을 로드한다.
	 * @param file
	 * @param charset
	 */
	public static final void load(File file, String charset)
	{
		// Load failures are logged, not thrown.
		try
		{
			prop.load(file, charset);
		}catch(Throwable e)
		{
			CommonLogGW.error("load.configure.error", e);
		}
	}

	/**
	 * InputStream으로 설정값을 로드한다.
	 * @param in
	 */
	public static final void load(InputStream in)
	{
		try
		{
			prop.load(in);
		}catch(Throwable e)
		{
			CommonLogGW.error("load.configure.error", e);
		}
	}

	/**
	 * 최상위의 프로퍼티 컬렉션을 반환한다.
	 * @return
	 */
	public static final Map<String, Object> getPropertyMap()
	{
		return prop.getValueMap();
	}
	
	/**
	 * 설정값을 주어진 타입으로 변환하여 반환한다.
	 * @param key
	 * @param type
	 * @return
	 */
	public static final <T>T getAttribute(String key, Class<T> type)
	{
		final Object value = prop.get(key, null);
		return TypeConvertUtil.convert(value, type, false);
	}

	public static final void setAttribute(String key, Object value)
	{
		prop.put(key, value);
	}

	/**
	 * 고정 속성으로 설정값을 등록한다.
	 * @param key
	 * @param value
	 */
	public static final void setProperty(String key, String value)
	{
		prop.registFixedAttribute(key, value);
	}

	/**
	 * 
	 * @param key
	 */
	public static final String getProperty(String key){return getProperty(key, null);}

	/**
	 * 설정값을 반환하며, 값이 없으면 주어진 기본값 또는 등록된 entry의 기본값을 반환한다.
	 * @param key
	 * @param defaultValue
	 */
	public static final String getProperty(String key, String defaultValue)
	{
		// The prop lock makes "read, then fill a missing key" atomic across getProperty callers.
		synchronized(prop)
		{
			Object val = prop.get(key, null);
			if(val == null)
			{
				// A caller default is returned without being stored. Otherwise the registered
				// default is written into prop, so later calls read the stored value.
				if(defaultValue != null) return defaultValue;
				CommonConfigureEntry entry = lookupEntry(key);
				if(entry == null) CommonLogGW.warn(ResourceContext.getBundledMessage("missing.system.env.entry", key,DebugStack.make("warn")));
				String df = entry == null ? Constant.BLANK_STRING : entry.getStringAttribute(CommonConfigureEntry.DEFAULT_VALUE);
				prop.put(key, df);// 디폴트값으로 채운다.
				return df;
			}
			return String.valueOf(val);
		}
	}

	public static final boolean getBoolean(String key)
	{
		// A missing key counts as false. Only "true", in any letter case, gives true.
		return getProperty(key, "false").equalsIgnoreCase("true");
	}

	public static final int getInteger(String key)
	{
		// A missing or non-numeric value yields 0.
		final String value = getProperty(key);
		if(value == null) return 0;
		try
		{
			return Integer.parseInt(value);
		}catch(Throwable thw)
		{
			return 0;
		}
	}

	public static final long getLong(String key)
	{
		final String value = getProperty(key);
		if(value == null) return 0;
		try
		{
			return Long.parseLong(value);
		}catch(Throwable thw)
		{
			return 0;
		}
	}

	/**
	 * 주어진 정보를 토대로 config entry를 생성한다.
	 * 
	 * @param key
	 * @param defaultValue
	 * @param description
	 */
	public static final void regist(final String key, final String defaultValue, final String description)
	{
		// lookupEntry creates an empty entry when none exists, so a non-null KEY means this key
		// was registered before. The later call overwrites the default and the description.
		CommonConfigureEntry entry = lookupEntry(key);
		if(entry.getStringAttribute(CommonConfigureEntry.KEY) != null)
		{// 이미 정의되어 있으나 추가적으로 들어온 케이스.
			CommonLogGW.warn(ResourceContext.getBundledMessage(ResourceContext.getBundledMessage("duplicate.env.define", key), DebugStack.make("create")));
		}
		entry.setAttribute(CommonConfigureEntry.KEY, key);
		entry.setAttribute(CommonConfigureEntry.DEFAULT_VALUE, defaultValue);
		entry.setAttribute(CommonConfigureEntry.DESC, ResourceContext.getBundledMessage(description));
	}

	private static CommonConfigureEntry lookupEntry(String key)
	{
		// getProperty reaches here while holding prop, so the lock order is prop, then entries.
		synchronized(entries)
		{
			CommonConfigureEntry entry = entries.get(key);
			if(entry != null) return entry;
			CommonConfigureEntry create = new CommonConfigureEntry();
			entries.put(key, create);
			return create;
		}
	}

}
// end of CommonConfigure class
