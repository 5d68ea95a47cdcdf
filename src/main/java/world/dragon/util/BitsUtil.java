/*
 * Bit-flag helpers on long masks, a power-of-two depth, a checked narrowing from long to int, and
 * big-endian packing of short, int, long, float and double into byte arrays at an offset.
 */
package world.dragon.util;

/**
 * 비트 연산과 big-endian 바이트 배열 변환.
 */
public final class BitsUtil {
	private BitsUtil() {
	}

	public static final long mark(long status, long bits) {
		return status | bits;
	}

	public static final long unmark(long status, long bits) {
		return status & ~bits;
	}

	public static final boolean isMarked(long status, long bits) {
		// True only when every bit in bits is set, so bits of 0 always gives true.
		return (status & bits) == bits;
	}

	/**
	 * 1 &lt;&lt; d 가 n 이상이 되는 가장 작은 d.
	 */
	public static final int getDepth(int n) {
		// E.g. n=5: 1, 2 and 4 are below 5, so depth is 3 (8 >= 5), and any n of 1 or less gives
		// 0. Shifting a long keeps 1 << 31 positive, so Integer.MAX_VALUE gives 31.
		int depth = 0;
		while ((1L << depth) < n) {
			depth++;
		}
		return depth;
	}

	public static final int getInteger(long value) {
		// Throws instead of truncating; e.g. 2147483648 is rejected.
		if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
			throw new ArithmeticException(StringUtils.getSequenceMappedMessage("integer.out.of.range", String.valueOf(value)));
		}
		return (int) value;
	}

	public static final byte getByte(int value) {
		return (byte) value;
	}

	public static final void putShort(byte[] b, int off, short value) {
		// High byte first: 0x1234 is stored as 0x12, 0x34. Each put and get needs 2, 4 or 8 bytes
		// from off.
		b[off] = (byte) (value >>> 8);
		b[off + 1] = (byte) value;
	}

	public static final short getShort(byte[] b, int off) {
		// Masking with 0xFF stops sign extension, so bytes 0xFF 0xFE read back as 0xFFFE, which is
		// -2.
		return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}

	public static final void putInt(byte[] b, int off, int value) {
		// Fills from the last byte backward, taking the low 8 bits each time; 0x01020304 becomes
		// 01 02 03 04.
		for (int i = 3; i >= 0; i--) {
			b[off + i] = (byte) value;
			value >>>= 8;
		}
	}

	public static final int getInt(byte[] b, int off) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | (b[off + i] & 0xFF);
		}
		return value;
	}

	public static final void putLong(byte[] b, int off, long value) {
		for (int i = 7; i >= 0; i--) {
			b[off + i] = (byte) value;
			value >>>= 8;
		}
	}

	public static final long getLong(byte[] b, int off) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (b[off + i] & 0xFF);
		}
		return value;
	}

	public static final void putFloat(byte[] b, int off, float value) {
		// Floats and doubles are stored by their IEEE bit patterns through the int and long forms.
		putInt(b, off, Float.floatToIntBits(value));
	}

	public static final float getFloat(byte[] b, int off) {
		return Float.intBitsToFloat(getInt(b, off));
	}

	public static final void putDouble(byte[] b, int off, double value) {
		putLong(b, off, Double.doubleToLongBits(value));
	}

	public static final double getDouble(byte[] b, int off) {
		return Double.longBitsToDouble(getLong(b, off));
	}
}
