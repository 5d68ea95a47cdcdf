/*
 * Formats the current time, or a yyyyMMddHHmmssSSS string, with SimpleDateFormat patterns in the
 * default time zone and locale.
 */
package world.dragon.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 날짜 문자열 도우미.
 */
public final class DateUtil {
	public static final String YYYYMMDD = "yyyyMMdd";

	public static final String SERIAL_TIME = "yyyyMMddHHmmssSSS";

	public static final String COMMON_TIME = "yyyy-MM-dd HH:mm:ss.SSS";

	private DateUtil() {
	}

	public static final String getFormatDate(String pattern) {
		// A new formatter is made on every call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * serial time (yyyyMMddHHmmssSSS) 문자열을 주어진 형식으로 바꾼다.
	 */
	public static final String getFormatDate(String pattern, String source) {
		try {
			// Parsing is lenient, so e.g. month 13 rolls into the next year rather than failing;
			// only text that cannot be parsed raises the IllegalArgumentException.
			return new SimpleDateFormat(pattern).format(new SimpleDateFormat(SERIAL_TIME).parse(source));
		} catch (ParseException e) {
			throw new IllegalArgumentException(StringUtils.getSequenceMappedMessage("invalid.serial.time", source), e);
		}
	}

	public static final String getCommonTime() {
		return getFormatDate(COMMON_TIME);
	}

	public static final String getSerialTime() {
		return getFormatDate(SERIAL_TIME);
	}
}
