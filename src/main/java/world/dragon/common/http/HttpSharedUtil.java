/*
 * Static helpers for the HTTP code: releasing a method's connection, URL encoding and decoding
 * through a small escape table, splitting a form body into a parameter map, and copying a response
 * body into an output stream. encodeURL and decodeURL share two parallel arrays: the character at
 * each index of ESCAPE_URL_CHARS maps to the escape at the same index of ESCAPE_URL_SWITCH.
 * decodeParamContent runs decodeURL on every key and value.
 */
package world.dragon.common.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

import world.dragon.io.IOUtil;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;
import world.dragon.util.ArrayUtilities;
import world.dragon.util.SequenceMap;

/**
 * HTTP工具类
 */
public final class HttpSharedUtil {

	/**
	 * 释放HTTP连接
	 *
	 * @param	method Http方法
	 */
	public static final void close(HttpMethod method) {
		if (method == null) {
			return;
		}
		method.releaseConnection();
	}

	/**
	 * Index-aligned with ESCAPE_URL_SWITCH, where both ' ' and '+' map to "%20", so any change
	 * here needs the matching change in the other array.
	 */
	private static final char[] ESCAPE_URL_CHARS = { ' ', '+', '&', ':', '/', '?' };

	private static final String[] ESCAPE_URL_SWITCH = { "%20", "%20", "%26", "%3A", "%2F", "%3F" };

	/**
	 * @param	src 源URL
	 * @param	enc 编码
	 * @return	返回值
	 * @throws	UnsupportedEncodingException 不支持的编码
	 */
	public static final String encodeURL(String src, String enc) throws UnsupportedEncodingException {
		if (src == null) {
			return Constant.BLANK_STRING;
		}

		StringBuffer buffer = null;

		try {
			buffer = ResourceContext.getAppendable();
			String source = URLEncoder.encode(src, enc);
			int length = source.length();
			for (int i = 0; i < length; i++) {
				char elm = source.charAt(i);
				// URLEncoder turns a space into '+', and the table swaps that for "%20": "a b"
				// becomes "a+b" and then "a%20b".
				int index = ArrayUtilities.findArrayIndex(HttpSharedUtil.ESCAPE_URL_CHARS, elm);
				if (index < 0) {
					buffer.append(elm);
				}
				else {
					buffer.append(HttpSharedUtil.ESCAPE_URL_SWITCH[index]);
				}
			}
			return buffer.toString();
		}
		finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * @param	source 源URL
	 * @param	enc 编码
	 * @return	返回值
	 * @throws	UnsupportedEncodingException 该异常发生时
	 */
	public static final String decodeURL(String source, String enc) throws UnsupportedEncodingException {
		if (source == null) {
			return Constant.BLANK_STRING;
		}

		StringBuffer buffer = null;

		try {
			buffer = ResourceContext.getAppendable();
			int length = source.length();
			for (int i = 0; i < length; i++) {
				char elm = source.charAt(i);
				switch (elm) {
				case '%':
					// A '%' needs two more characters after it. In "ab%2" the '%' is at index 2,
					// which is past length - 3 = 1, so the input is reported and, if filterMessage
					// returns, the result is null.
					if (i > length - 3) {
						ExceptionGW.filterMessage(-1, "invalid.url:" + source);
						return null;
					}
					String key = source.substring(i, i + 3);
					int index = ArrayUtilities.findArrayIndex(HttpSharedUtil.ESCAPE_URL_SWITCH, key, false);
					// Only escapes found in the table are turned back into characters here,
					// skipping the two hex digits. Any other '%' sequence falls through to default
					// and is left for URLDecoder.
					if (index >= 0) {
						buffer.append(HttpSharedUtil.ESCAPE_URL_CHARS[index]);
						i += 2;
						break;
					}
				default:
					buffer.append(elm);
					break;
				}
			}
			// This final URLDecoder pass also turns any remaining '+' into a space and decodes the
			// other %XX escapes.
			return URLDecoder.decode(buffer.toString(), enc);
		}
		finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * @param	source POST string
	 * @param	charset charset
	 * @return	参数
	 * @throws	Exception failure
	 */
	public static final SequenceMap<String, String> decodeParamContent(String source, String charset) throws Exception {
		ArrayMap<String, String> map = new ArrayMap<String, String>();
		String[] elms = source.split("&");
		int length = elms.length;
		for (int i = 0; i < length; i++) {
			String elm = elms[i];
			int index = elm.indexOf('=');
			String key = decodeURL(index < 0 ? elm : elm.substring(0, index), charset);
			String value = index < 0 ? Constant.BLANK_STRING : decodeURL(elm.substring(index + 1), charset);
			// Repeated keys are joined newest value first, so "a=1&a=2" yields a -> "2,1". A pair
			// without '=' gets a blank value.
			String oldvalue = map.get(key);
			map.put(key, oldvalue == null ? value : value + "," + oldvalue);
		}
		return map;
	}

	/** 忽略ContentLength */
	private static final String[]	IGNORE_LENGTH_TYPES	= { "application/x-www-form-urlencoded" };

	private static final int getContentLength(HttpMethod method) {
		Header contentType = method.getResponseHeader("Content-Type");
		if (contentType != null) {
			String type = contentType.getValue();
			// A form-urlencoded Content-Type yields -1, so the body is copied until end of stream
			// even when Content-Length is present.
			if (ArrayUtilities.findArrayIndex(HttpSharedUtil.IGNORE_LENGTH_TYPES, type, false) >= 0) {
				return -1;
			}
		}

		Header contentLegnth = method.getResponseHeader("Content-Length");
		if (contentLegnth != null) {
			String value = contentLegnth.getValue();
			return Integer.parseInt(value);
		}

		return -1;
	}

	/**
	 * @param	method Http方法
	 * @param	out 输出流
	 * @return	返回值
	 */
	public static final int copyResponseToStream(HttpMethod method, OutputStream out) {
		InputStream in = null;
		long copied;
		try {
			int length = getContentLength(method);
			in = method.getResponseBodyAsStream();
			// A positive length copies exactly that many bytes; zero or -1 falls back to copying
			// until the stream ends.
			if (length > 0) {
				IOUtil.copyStreamFixedLength(in, out, length);
				copied = length;
			}
			else {
				copied = IOUtil.copyStream(in, out, 3, 1000l);
			}
		}
		catch (Throwable error) {
			// Any failure, including a non-numeric Content-Length thrown by Integer.parseInt in
			// getContentLength, is passed to ExceptionGW and yields -1 instead of a byte count.
			ExceptionGW.filterThrowable(-1, method.toString(), error);
			return -1;
		}
		finally {
			ObjectFinalizer.close(in);
		}

		return (int) copied;
	}
}
