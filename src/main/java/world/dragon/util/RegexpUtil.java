package world.dragon.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则表达式常用方法.
 * 
 */
public final class RegexpUtil {
	/**
	 * 查找来源字符串中第一个满足正则表达式的部分.
	 * @param pattern 正则表达式
	 * @param source 来源字符串
	 * @return 返回匹配的字符串
	 */
	public static final String find(String pattern, String source) {
		// The pattern is compiled on every call.
		return find(Pattern.compile(pattern), source);
	}

	/**
	 * 查找来源字符串中第一个满足正则表达式的部分.
	 * @param pattern 正则表达式
	 * @param source 来源字符串
	 * @return 返回匹配的字符串
	 */
	public static final String find(Pattern pattern, String source) {
		// 没有匹配时返回null
		MatchInfo matcher = findMatchInfo(pattern, source, false);
		if (matcher == null) return null;
		// end is exclusive, so the substring is exactly the match.
		String str = source.substring(matcher.start, matcher.end);
		return str;
	}

	/**
	 * 判断指定的值是否满足对应的正则表达式并返回匹配的范围设定.
	 * @param pattern 正则表达式对象
	 * @param source 来源字符串
	 * @param last 是否使用最后一个设置
	 * @return 返回匹配的范围设定
	 */
	public static final MatchInfo findMatchInfo(Pattern pattern, CharSequence source, boolean last) {
		// A null pattern gives null. With last true every match is scanned and the final one is
		// kept; otherwise the first match is returned.
		if (pattern == null) return null;
		Matcher matcher = pattern.matcher(source);
		MatchInfo value = null;
		while (matcher.find()) {
			value = new MatchInfo(matcher.start(), matcher.end());
			if (!last) return value;
		}
		return value;
	}

	/**
	 * 判断是否有任一字符串完整匹配正则表达式.
	 * @param pattern 正则表达式对象
	 * @param source 待匹配的字符串
	 * @return 任一匹配则返回true
	 */
	public static final boolean match(Pattern pattern, String... source) {
		// matches() requires the whole string to match. Calling with no arguments gives false.
		for (String elm : source) {
			if (pattern.matcher(elm).matches()) return true;
		}
		return false;
	}

	/**
	 * 正则表达式的匹配信息.
	 * 
	 */
	public static class MatchInfo {
		/** 开始的索引. */
		public final int start;
		/** 结束的索引. */
		public final int end;

		/**
		 * 默认构造方法.
		 * @param start 开始索引
		 * @param end 结束索引
		 */
		public MatchInfo(int start, int end) {
			this.start = start;
			this.end = end;
		}
	}
}
