/*
 * Holds a load location string and a map of string attributes. The MemberField annotations give
 * the element names, "uri" and "attr", that the fields map to. toString joins them as
 * uri@attributes.
 */
package world.dragon.util;

import java.util.Map;

import world.dragon.annotation.MemberField;

/**
 * 载入指定资源信息的对象形式.
 * 
 */
public final class LoadEntry {
	/**
	 * 得到载入路径定位.
	 * @return 载入路径定位.
	 * @see #uri
	 */
	public final String getUri() {
		return uri;
	}

	/**
	 * 得到载入路径定位的附加属性.
	 * @return 载入路径定位的附加属性
	 */
	public final Map<String, String> getAttribute() {
		return attribute;
	}

	public String toString() {
		return uri + "@" + attribute.toString();
	}

	/** 载入路径定位. */
	@MemberField(elementName = "uri")
	private String uri = null;
	/** 载入路径定位的附加属性. */
	@MemberField(elementName = "attr", clazz = String.class)
	private final Map<String, String> attribute = new ArrayMap<String, String>();
}
