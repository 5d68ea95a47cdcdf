package world.dragon.util;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import world.dragon.lang.ResourceContext;

/**
 * 数据的辅助处理工具类.
 * 
 */
public final class NumberUtil {
	/** 默认数字,0. */
	public static final Number DEFAULT_NUMBER = new Integer(0);
	/** 十六进制字符,包含小写与大写字母. */
	static final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * 将指定的字符串尝试转换成为一个数字.
	 * @param source 来源字符串
	 * @param err 转换失败的返回值
	 * @return 返回转换出来的整型长度值
	 */
	public static final long parseInteger(String source, long err) {
		// null, text that is not a whole number such as "1.5", and values outside the long range
		// all return err. Surrounding spaces are trimmed.
		if (source == null) return err;
		Number number = convertInteger(source);
		try {
			return number == null ? err : number.longValue();
		} catch (Throwable thw) {
			return err;
		}
	}

	/**
	 * 将指定的对象转换成为Long类型数据.
	 * @param source 来源字符串
	 * @return 转换后的数字对象
	 */
	public static final Number convertInteger(Object source) {
		// Number instances are returned as they are, so a Double input keeps its fraction. Text
		// goes through Long.valueOf after trimming.
		if (source == null) return null;
		if (source instanceof Number) return (Number) source;
		try {
			return Long.valueOf(source.toString().trim());
		} catch (Throwable thw) {
			return null;
		}
	}

	/**
	 * 将指定的对象转换成为Double类型数据.
	 * @param source 来源字符串
	 * @return 转换后的数字对象
	 */
	public static final Number convertReal(Object source) {
		if (source == null) return null;
		if (source instanceof Number) return (Number) source;
		try {
			// Same as convertInteger, but text is parsed as a Double, so "1.5" gives 1.5.
			return Double.valueOf(source.toString().trim());
		} catch (Throwable thw) {
			return null;
		}
	}

	/**
	 * 将字符串的指定区间按十进制解析成整型值.
	 * @param source 字符串
	 * @param from 字符串解析的开始位置
	 * @param to 字符串解析的结束位置
	 * @param errorValue 如果解析出错返回值
	 * @return 解析的数值或者错误值
	 */
	public static final int parseInteger(String source, int from, int to, int errorValue) {
		try {
			// Any failure, including a null source or a range outside the string, returns
			// errorValue. to is exclusive, so ("12ab", 0, 2, -1) gives 12.
			return Integer.parseInt(source.substring(from, to));
		} catch (Throwable thw) {
			return errorValue;
		}
	}

	/**
	 * 过滤出分析好的hex编码.
	 * @param hex 输入的分析字符串
	 * @return 大小写的hex编码
	 */
	public static final String filterHex(String hex) {
		// 过滤掉非hex字符.
		StringBuffer buffer = new StringBuffer();
		// Both letter cases are kept and order is preserved, so "0x1F-a" gives "01Fa".
		int length = hex.length();
		char elm;
		for (int i = 0; i < length; i++) {
			elm = hex.charAt(i);
			if (ArrayUtilities.findArrayIndex(digits, elm) >= 0) {
				buffer.append(elm);
			}
		}
		return buffer.toString();
	}

	/**
	 * 将长整型的值变换成为双整型的范围.
	 * @param value 长整型的值
	 * @return 新值
	 */
	public static final int transferLongToInteger(long value) {
		return (int) (0xffffffff & value);
	}

	/**
	 * 转换对象为长整型.
	 * @param obj 对象
	 * @return 长整型
	 */
	public static final long convertLong(Object obj) {
		return convertNumeric(obj, false).longValue();
	}

	/**
	 * 转换对象为整型.
	 * @param obj 对象
	 * @return 整型
	 */
	public static final int convertInt(Object obj) {
		return convertNumeric(obj, false).intValue();
	}

	/**
	 * 转换对象为短整型.
	 * @param obj 对象
	 * @return 短整型
	 */
	public static final short convertShort(Object obj) {
		return convertNumeric(obj, false).shortValue();
	}

	/**
	 * 转换对象为字节.
	 * @param obj 对象
	 * @return 字节
	 */
	public static final byte convertByte(Object obj) {
		return convertNumeric(obj, false).byteValue();
	}

	/**
	 * 转换对象为浮点型.
	 * @param obj 对象
	 * @return 浮点型
	 */
	public static final float convertFloat(Object obj) {
		return convertNumeric(obj, false).floatValue();
	}

	/**
	 * 转换对象为浮点型.
	 * @param obj 对象
	 * @return 浮点型
	 */
	public static final double convertDouble(Object obj) {
		return convertNumeric(obj, false).doubleValue();
	}

	/**
	 * 转换对象为Double类型.
	 * @param obj 对象
	 * @return 数字类型
	 */
	public static final Number convertNumeric(Object obj, boolean decimal) {
		// null and unparsable text both give DEFAULT_NUMBER (0). Text is not trimmed, and with
		// decimal false "1.5" also gives 0. Numbers pass through unchanged, so the narrowing
		// callers truncate: Long 4294967297 gives int 1.
		if (obj == null) return DEFAULT_NUMBER;
		if (obj instanceof Number) return (Number) obj;
		try {
			return decimal ? (Number) Double.valueOf(obj.toString()) : (Number) Long.valueOf(obj.toString());
		} catch (Throwable thw) {
			return DEFAULT_NUMBER;
		}
	}

	/**
	 * 将对象按字符串的格式进行无,号隔开取出整数.如"123,456" = 123456
	 * @param obj 输入的对象
	 * @return 返回处理后的数据
	 */
	public static final int parseInteger(Object obj) {
		// 需要支持逗号分号,因此手动解析
		if (obj == null) return 0;
		// Commas may appear anywhere and are skipped, so "1,2,3" gives 123. A sign, space or
		// decimal point throws. null and the empty string give 0.
		int value = 0;
		String src = obj.toString();
		char elm;
		for (int i = 0, length = src.length(); i < length; i++) {
			elm = src.charAt(i);
			switch (elm) {
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					value = value * 10 + (elm - '0');
					break;
				case ',':
					break;
				default:
					throw new RuntimeException("contain.invalid.character:" + String.valueOf(src));
			}
		}
		return value;
	}

	/**
	 * Locale.ROOT fixes '.' as the decimal separator whatever the default locale is, which
	 * filterDouble relies on when searching for ".". The pattern has no grouping, so no separators
	 * are written.
	 */
	final static DecimalFormat format = new DecimalFormat("#.#############################", new DecimalFormatSymbols(Locale.ROOT));

	/**
	 * 根据指定double对象转换成为标准的Number对象,默认对象为整数或者小数.
	 * @param dbl 输入的double对象
	 * @return 转换后的number对象
	 */
	public static final Number filterDouble(double dbl) {
		String serial = null;
		// DecimalFormat is not thread-safe, so the shared instance is locked.
		synchronized (format) {
			serial = format.format(dbl);
		}
		// Whole values within the long range become Long, and others stay Double. 3.0 gives 3L and
		// 2.5 gives 2.5. 1e20 formats without a dot but exceeds the range, so it stays Double.
		boolean flag = serial.indexOf(".") < 0 && dbl >= Long.MIN_VALUE && dbl < Long.MAX_VALUE;
		if (flag) {
			return Long.parseLong(serial);
		}
		return Double.parseDouble(serial);
	}

	public static final Number filterDouble(String serial) {
		// null gives Integer 0. Non-numeric text throws NumberFormatException from
		// Double.parseDouble.
		if (serial == null) return new Integer(0);
		return filterDouble(Double.parseDouble(serial));
	}

	/**
	 * 用来判定目标对象是否相等同.
	 * @param number 比较的起始对象
	 * @param target 等待比较的目标对象
	 * @return 如果相等则返回true,否则等于false
	 */
	public static final boolean equal(Number number, Object target) {
		if (!(target instanceof Number)) return false;
		Number tn = (Number) target;
		// Both the long and the double views must match, so 1 and 1.0 are equal while 1 and 1.5
		// are not. A null or non-Number target gives false.
		return number.longValue() == tn.longValue() && number.doubleValue() == tn.doubleValue();
	}

	/**
	 * 将十进制的整型数字转化成为指定尺寸的二进制编码字符.
	 * @param value 整型数据
	 * @param length 转二进制后的最大长度
	 * @return 二进制编码字符串
	 * @throws IOException 转换过程中的IO异常
	 */
	public static final String toBinaryString(long value, int length) throws IOException {
		StringBuffer buffer = new StringBuffer();
		appendBinaryString(value, length, buffer);
		return buffer.toString();
	}

	/**
	 * 将十进制的numeric整型数字分析成为指定尺寸的二进制编码字符,并增加至指定的缓存这种areadable对象当中进行缓存数据.
	 * @param value 整型数据
	 * @param length 转二进制后的最大长度
	 * @param buffer 输出的缓存对象
	 * @throws IOException 转换过程中的IO异常
	 */
	public static final void appendBinaryString(long value, int length, Appendable buffer) throws IOException {
		appendValueToString(value, length, 1, buffer);
	}

	/**
	 * 将十进制的整形数转化成为十六进制字符.
	 * @param value 输入的整型数
	 * @param length 转换后的最大可能的长度
	 * @return 转换成为的十六进制字符
	 * @throws IOException 转换过程中的IO异常
	 */
	public static final String toHexString(long value, int length) throws IOException {
		StringBuffer buffer = new StringBuffer();
		appendHexString(value, length, buffer);
		return buffer.toString();
	}

	/**
	 * 将十进制的numeric整型数字分析成为十六进行编码字符，并增加至指定的缓存这种areadable对象当中进行缓存数据.
	 * @param value 输入的整型数
	 * @param length 转换后的最大可能的长度
	 * @param buffer 转换的进制对象
	 * @throws IOException 转换过程中的IO异常
	 */
	public static final void appendHexString(long value, int length, StringBuffer buffer) throws IOException {
		appendValueToString(value, length, 4, buffer);
	}

	/**
	 * 将十进制的numeric整型数字分析成为二进制或者十六进制编码字符，并增加至指定的缓存这种areadable对象当中进行缓存数据.
	 * @param value 输入的整型数
	 * @param length 转换后的最大可能的长度
	 * @param shift 转进制的位移单位
	 * @param buffer 转换的进制对象
	 * @throws IOException 转换过程中的IO异常
	 */
	private static final void appendValueToString(long value, int length, int shift, Appendable buffer) throws IOException {
		// 按位移单位从低位开始逐位取出对应字符.
		long i = value;
		// Digits are taken from the low end with an unsigned shift, so negative values print as
		// their 64-bit pattern. length must be at least the number of digits produced, since buf
		// holds only length characters. Value 10, length 8, shift 1 gives "00001010"; value 255,
		// length 4, shift 4 gives "00ff". Letters are lowercase because mask never exceeds 15.
		char[] buf = new char[length];
		int charPos = 0, radix = 1 << shift, mask = radix - 1;
		do {
			buf[charPos++] = digits[(int) (i & mask)];
			i >>>= shift;
		} while (i != 0);
		// 补全到指定长度.
		for (int idx = length; idx > charPos; idx--) {
			buffer.append('0');
		}
		// 反向输出整个字符串.
		do {
			buffer.append(buf[--charPos]);
		} while (charPos > 0);
	}

	/**
	 * 将hex编码转化成为二进制编码.
	 * @param hex hex编码
	 * @return 二进制编码
	 * @throws IOException 转换过程中的IO异常
	 */
	public static final String getHexToBinary(String hex) throws IOException {
		StringBuffer buffer = new StringBuffer();
		appendHexToBinary(hex, buffer);
		return buffer.toString();
	}

	/**
	 * 将hex编码转化成为二进制编码并加到指定的areadable输出对象.
	 * @param hex hex编码
	 * @param buffer 返回的二进制数据区
	 * @throws IOException 转换过程中的IO异常
	 */
	public static final void appendHexToBinary(String hex, Appendable buffer) throws IOException {
		int idx, length = hex.length();
		char target;
		for (int i = 0; i < length; i++) {
			target = hex.charAt(i);
			idx = ArrayUtilities.findArrayIndex(digits, target);
			if (idx < 0) {
				throw new RuntimeException("contain.invalid.hex.digit:" + hex);
			}
			// digits holds lowercase letters at 10..15 and uppercase at 16..21, so subtracting 6
			// maps 'A' (16) to 10. Each hex character becomes exactly four bits, so "A" gives
			// "1010".
			if (idx > 15) idx -= 6;
			appendValueToString(idx, 4, 1, buffer);
		}
	}

	/**
	 * 将hex编码转化成为字节并写入指定的输出流.
	 * @param hex hex编码
	 * @param out 输出流
	 * @throws IOException 转换过程中的IO异常
	 */
	public static final void appendHexToStream(String hex, OutputStream out) throws IOException {
		// Characters are read in pairs, high nibble first, so "1f" writes 31. With an odd length
		// the last character is never read.
		int idx1, idx2, i = 0, length = hex.length() - 1;
		char target1, target2;
		while (i < length) {
			target1 = hex.charAt(i++);
			target2 = hex.charAt(i++);
			idx1 = ArrayUtilities.findArrayIndex(digits, target1);
			if (idx1 < 0) {
				throw new RuntimeException("contain.invalid.hex.digit:" + String.valueOf(target1));
			}
			if (idx1 > 15) idx1 -= 6;
			idx2 = ArrayUtilities.findArrayIndex(digits, target2);
			if (idx2 < 0) {
				throw new RuntimeException("contain.invalid.hex.digit:" + String.valueOf(target2));
			}
			if (idx2 > 15) idx2 -= 6;
			out.write(idx1 << 4 | idx2);
		}
	}

	/**
	 * 二进制编码转化成为16进制编码.
	 * @param bin 二进制编码
	 * @return hex编码
	 * @throws IOException 转换过程中的IO异常
	 */
	public static final String getBinaryToHex(String bin) throws IOException {
		StringBuffer buffer = new StringBuffer();
		appendBinaryToHex(bin, buffer);
		return buffer.toString();
	}

	/**
	 * 二进制编码转化成为16进制编码,并将结果输出至入参的缓存对象当中.
	 * @param bin 二进制编码
	 * @param buffer hex编码的缓存
	 * @throws IOException 转换过程中的IO异常
	 */
	public static final void appendBinaryToHex(String bin, Appendable buffer) throws IOException {
		int spare, length = bin.length();
		// A leftover of length % 4 bits is converted first as the leading digit, so groups of four
		// align to the right. "101101" gives "2" then "d", that is "2d".
		spare = length % 4;
		if (spare != 0) appendBinaryToHex(bin, 0, spare, buffer);
		// 执行正常的二进制转换
		for (int i = spare; i < length; i += 4) {
			appendBinaryToHex(bin, i, 4, buffer);
		}
	}

	/**
	 * 编码二进制的形式数据进行十六进制编码转换.
	 * @param bin 二进制字符
	 * @param offset 转换起始位置
	 * @param length 转换的长度
	 * @param buffer 转换后的数据缓存
	 * @throws IOException 转换过程中的IO异常
	 */
	private static final void appendBinaryToHex(String bin, int offset, int length, Appendable buffer) throws IOException {
		buffer.append(digits[getBinaryToDecimal(bin, offset, length)]);
	}

	/**
	 * 二进制字符转十进制整型数值.
	 * @param bin 二进制字符串
	 * @param offset 解析起始位置
	 * @param length 解析的字符长度
	 * @return 返回解析完成的整型数据
	 */
	public static final int getBinaryToDecimal(String bin, int offset, int length) {
		int value = 0;
		char at;
		for (int i = 0; i < length; i++) {
			// Any character other than '1' counts as 0. The first character is the most
			// significant bit.
			at = bin.charAt(offset + i);
			if (at == '1') {
				value += 1 << (length - i - 1);
			}
		}
		return value;
	}

	/**
	 * 二进制字符转十进制整型数值.
	 * @param bin 二进制字符串
	 * @return 返回解析完成的长整型数据
	 */
	public static final long getBinaryToLong(String bin) {
		return getBinaryToLong(bin, 0, bin.length());
	}

	/**
	 * 二进制字符转十进制整型数值.
	 * @param bin 二进制字符串
	 * @param offset 解析起始位置
	 * @param length 解析的字符长度
	 * @return 返回解析完成的长整型数据
	 */
	public static final long getBinaryToLong(String bin, int offset, int length) {
		long value = 0;
		char at;
		for (int i = 0; i < length; i++) {
			at = bin.charAt(offset + i);
			if (at == '1') {
				// For lengths up to 64, rotateLeft gives the same result as shifting 1 left.
				value += Long.rotateLeft(1, length - i - 1);
			}
		}
		return value;
	}

	/** 输出单位为纳秒. */
	static final DecimalFormat nanoFormat = new DecimalFormat("###,###.###");
	private static final int high = 240;
	private static final int low = 15;

	/**
	 * 得到指定纳秒的输出格式.
	 * @param nano 输入的纳秒时长
	 * @return 输出的纳秒文本.
	 */
	public static final String getNanoSecond(long nano) {
		synchronized (nanoFormat) {
			// Grouping separators follow the default locale, so 1234567 gives "1,234,567" with an
			// English locale.
			return nanoFormat.format(nano);
		}
	}

	/**
	 * 将给定的字节数组转换成为十六进制的编码.
	 * @param values 字节数组
	 * @return 十六进制编码
	 */
	public static final String convertBytesToHex(byte[] values) {
		StringBuffer buffer = null;
		try {
			// The text is taken before the buffer is returned to ResourceContext in the finally
			// block.
			buffer = ResourceContext.getAppendable();
			appendByteToHex(values, buffer);
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * 将给定的字节数组转换成为十六进制的编码,并填充指定数据源.
	 * @param values 字节数组
	 * @param buffer 数据缓存区
	 */
	public static final void appendByteToHex(byte[] values, StringBuffer buffer) {
		// 开始拼装整数
		for (int i = 0, length = values.length; i < length; i++) {
			appendByteToHex(values[i], buffer);
		}
	}

	/**
	 * Masking before shifting drops sign extension, so byte -1 gives "ff" rather than an index
	 * outside digits. Output is lowercase.
	 */
	public static final void appendByteToHex(byte value, StringBuffer buffer) {
		// 先高四位,后低四位
		buffer.append(digits[(value & 0xF0) >> 4]);
		buffer.append(digits[value & 0x0F]);
	}

	/**
	 * 将字符串通过十六进制编码转换成为字节数组.
	 * @param hex 十六进制的编码
	 * @return 字节数组
	 */
	public static final byte[] getHexToByteArray(String hex) {
		int idx, base, high, low;
		// The output length is hex.length() / 2, so an odd trailing character is ignored. Each
		// pair is read high nibble then low, and both letter cases are accepted.
		byte[] values = new byte[hex.length() / 2];
		for (int i = 0, length = values.length; i < length; i++) {
			base = i * 2;
			// 开始转换字节
			idx = ArrayUtilities.findArrayIndex(digits, hex.charAt(base));
			if (idx < 0) {
				throw new RuntimeException("contain.invalid.hex.digit:" + hex);
			}
			// 处理高四位
			high = idx > 15 ? idx - 6 : idx;
			// 处理低四位
			idx = ArrayUtilities.findArrayIndex(digits, hex.charAt(base + 1));
			if (idx < 0) {
				throw new RuntimeException("contain.invalid.hex.digit:" + hex);
			}
			low = idx > 15 ? idx - 6 : idx;
			values[i] = (byte) ((high << 4 & 0xF0) | (low & 0x0F));
		}
		return values;
	}
}
