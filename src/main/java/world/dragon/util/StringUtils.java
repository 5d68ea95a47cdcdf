/*
 * Text helpers: fallback message text, numbered placeholder filling, null-aware trimming and
 * comparing, splitting on one character, and a URL-encoded key=value&... form for maps together
 * with its reader.
 */
package world.dragon.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 문자열 도우미.
 */
public final class StringUtils {
	private static final String ATTRIBUTE_CHARSET = "UTF-8";

	private StringUtils() {
	}

	/**
	 * 리소스에 메시지가 없을 때의 원문: 키, 인자가 있으면 그 뒤에 인자들.
	 */
	public static final String getSequenceMappedMessage(String key, String... args) {
		// E.g. key a.b with args x and y gives a.b:x,y, and a call without args gives the key
		// alone.
		if (args == null || args.length == 0) {
			return key;
		}
		StringBuilder buffer = new StringBuilder(String.valueOf(key)).append(':');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) {
				buffer.append(',');
			}
			buffer.append(args[i]);
		}
		return buffer.toString();
	}

	/**
	 * src 안의 open + n + close 를 args[n] 으로 바꾸어 target 에 쓴다.
	 */
	public static final void transferString(Appendable target, String src, String[] args, String open, String close)
			throws IOException {
		// Each open marker is paired with the next close marker after it, and the trimmed text
		// between them picks an arg. With open { and close }, "Hi {0}!" and args [world] gives "Hi
		// world!". "{x}", or "{5}" with a single arg, is copied unchanged. An open marker with no
		// close marker after it ends the scan, and the rest is copied as is.
		int from = 0;
		int start;
		while ((start = src.indexOf(open, from)) >= 0) {
			int end = src.indexOf(close, start + open.length());
			if (end < 0) {
				break;
			}
			target.append(src, from, start);
			int index = -1;
			try {
				index = Integer.parseInt(src.substring(start + open.length(), end).trim());
			} catch (NumberFormatException e) {
				index = -1;
			}
			if (index >= 0 && args != null && index < args.length) {
				target.append(args[index]);
			} else {
				target.append(src, start, end + close.length());
			}
			from = end + close.length();
		}
		target.append(src, from, src.length());
	}

	public static final String trim(Object obj) {
		// Null gives an empty string rather than null.
		if (obj == null) return new String();
		return obj.toString().trim();
	}

	public static final boolean isNull(Object obj, boolean trim) {
		if (obj == null) {
			return true;
		}
		String value = obj.toString();
		// With trim set, text made only of whitespace counts as empty.
		return (trim ? value.trim() : value).length() == 0;
	}

	public static final String[] splitStringByChar(String source, char delimiter) {
		return splitStringByChar(source, delimiter, false);
	}

	public static final String[] splitStringByChar(String source, char delimiter, boolean trim) {
		return SimpleStringTokenizer.toStringArray(source, String.valueOf(delimiter), trim, true);
	}

	public static final String string(Object obj) {
		return obj == null ? null : obj.toString();
	}

	public static final boolean compareIgnoreNewLine(String source, String target) {
		if (source == null || target == null) {
			// Two nulls are equal; a single null is not equal to anything.
			return source == target;
		}
		return removeNewLine(source).equals(removeNewLine(target));
	}

	private static final String removeNewLine(String source) {
		// Every CR and LF is removed, so "a\r\nb" equals "ab".
		return source.replace("\r", "").replace("\n", "");
	}

	/**
	 * 맵을 key=value&amp;... 형태의 문자열로 만든다. {@link #readAttribute(Map, String)} 가 읽는다.
	 */
	public static final String serializeAttribute(Map map) {
		if (map == null) {
			return null;
		}
		StringBuilder buffer = new StringBuilder();
		try {
			for (Object obj : map.entrySet()) {
				Map.Entry entry = (Map.Entry) obj;
				if (buffer.length() > 0) {
					buffer.append('&');
				}
				// Keys and values are URL-encoded in UTF-8, so & or = inside them cannot break the
				// format. A null value is written as key= with nothing after it, which
				// readAttribute reads back as an empty string.
				buffer.append(URLEncoder.encode(String.valueOf(entry.getKey()), ATTRIBUTE_CHARSET)).append('=');
				if (entry.getValue() != null) {
					buffer.append(URLEncoder.encode(entry.getValue().toString(), ATTRIBUTE_CHARSET));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
		return buffer.toString();
	}

	public static final void readAttribute(Map map, String serial) {
		// Null or blank input leaves the map untouched.
		if (isNull(serial, true)) {
			return;
		}
		try {
			// Only the first = splits an element: a=b=c&d maps a to b=c and d to null. A repeated
			// key keeps its last value.
			for (String elm : serial.split("&")) {
				int idx = elm.indexOf('=');
				String key = URLDecoder.decode(idx < 0 ? elm : elm.substring(0, idx), ATTRIBUTE_CHARSET);
				map.put(key, idx < 0 ? null : URLDecoder.decode(elm.substring(idx + 1), ATTRIBUTE_CHARSET));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
