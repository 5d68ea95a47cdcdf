/*
 * Keeps the current charset per key, by default the current thread, through a replaceable
 * LocaleContext. It maps that charset to a locale code through locale.properties, which is loaded
 * at class initialization. The static methods pass Thread.currentThread() as the key to the single
 * shared instance.
 */
package world.dragon.util;

import java.io.InputStream;
import java.util.Properties;

import world.dragon.lang.Constant;
import world.dragon.lang.ObjectFinalizer;

/**
 * 本地语言环境的辅助管理类.
 * 
 */
public class LocaleManager {
	/** 语言文件描述. */
	private static final Properties prop = new Properties();
	static {
		InputStream in = null;
		try {
			in = LocaleManager.class.getResourceAsStream("locale.properties");
			// A missing resource or a load error leaves the table empty, so getLocale falls back
			// to Constant.LOCALE.
			if (in != null) {
				prop.load(in);
			}
		} catch (Throwable thw) {
			thw.printStackTrace();
		} finally {
			ObjectFinalizer.close(in);
		}
	}
	/** 默认实例. */
	private static final LocaleManager instance = new LocaleManager();

	/**
	 * 得到默认于实例.
	 * @return LocaleManager对象
	 */
	public static final LocaleManager getInstance() {
		return instance;
	}

	/**
	 * 根据当前换成取当前环境支持的语言文字环境.<br/>
	 * 如:zh/cn表示简体中文.
	 * @return 中文,"zh"国际文字描述
	 */
	public static final String getLocale() {
		String charset = instance.getStringHandleCharset(Thread.currentThread());
		// No charset, or one not listed in the properties, gives Constant.LOCALE.
		return charset == null ? Constant.LOCALE : prop.getProperty(charset, Constant.LOCALE);
	}

	/**
	 * 请求当前线程中的语言设置.
	 * @return 语言设置
	 */
	public static final String getCharset() {
		return instance.getStringHandleCharset(Thread.currentThread());
	}

	/**
	 * 设置当前线程的字符编辑集合.
	 * @param charset 语言设置
	 */
	public static final void setCharset(String charset) {
		instance.setStringHandleCharset(Thread.currentThread(), charset);
	}

	/**
	 * private默认构造方法.
	 */
	private LocaleManager() {
	}

	/**
	 * 设置环回境变量的获取接口.
	 * @param context Context接口的获取实现
	 */
	public final void setContext(LocaleContext context) {
		this.context = context;
	}

	/**
	 * 得到当前线程中的字符编辑集合.
	 * @param key 键值对象
	 * @return 字符编辑集合
	 */
	public final String getStringHandleCharset(Object key) {
		// After setContext(null), reads give null and writes are dropped.
		if (context == null) return null;
		return context.getStringHandleCharset(key);
	}

	/**
	 * 设置指定线程的字符编辑集合.
	 * @param key 键值对象
	 * @param charset 字符编辑集合
	 */
	public final void setStringHandleCharset(Object key, String charset) {
		if (context == null) return;
		context.setStringHandleCharset(key, charset);
	}

	/**
	 * 本地语言环境的获取接口.
	 */
	private LocaleContext context = new LocaleContext() {
		// The default context ignores the key, so one charset is shared by all threads. A
		// setCharset on any thread changes it for every thread until a keyed context is installed.
		String defaultCharset = Constant.FILE_ENCODING;

		public String getStringHandleCharset(Object key) {
			return defaultCharset;
		}

		public void setStringHandleCharset(Object key, String charset) {
			defaultCharset = charset;
		}
	};
}
