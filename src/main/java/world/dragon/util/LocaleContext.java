package world.dragon.util;

/**
 * 字符编码方式的获取与设置接口.
 * 
 */
public interface LocaleContext {
	/**
	 * 得到指定对象的字符编码方式.
	 * @param key 对象键值
	 * @return 编码方式,字符串
	 */
	public String getStringHandleCharset(Object key);

	/**
	 * 设置指定对象的字符编码方式.
	 * @param key 对象键值
	 * @param charset 编码方式,字符串
	 */
	public void setStringHandleCharset(Object key, String charset);
}
