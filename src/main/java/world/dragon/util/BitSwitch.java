/*
 * Tracks up to 63 on/off flags in the smallest primitive that fits. getInstance picks the subclass
 * by size, and each subclass precomputes one single-bit mask per index. status holds the combined
 * flags that setFlag, unsetFlag and init change.
 */
package world.dragon.util;

public abstract class BitSwitch {

	public static final BitSwitch getInstance(int size) {
		// Each tier stops one bit short of its type's width, so no mask uses the sign bit and the
		// > 0 tests hold. For example, size 8 gives a ShortBitSwitch, size 20 gives an
		// IntegerBitSwitch, and 64 or more throws. A negative size reaches the byte tier and fails
		// while creating its array.
		if (size < 8) {
			return new ByteBitSwitch(size);
		} else if (size < 16) {
			return new ShortBitSwitch(size);
		} else if (size < 32) {
			return new IntegerBitSwitch(size);
		} else if (size < 64) {
			return new LongBitSwitch(size);
		}

		throw new RuntimeException("BitSwitch support maximum 63 switchs..");
	}

	/* 현재 설정값이 켜져있는 상태의 스위치인지 체크힙니다 */
	public abstract boolean isSwitchOn();

	/* 스위치를 초기화합니다. */
	public abstract void init();

	/* 지정한 스위치를 켭니다. */
	public abstract void setFlag(int index);

	/* 지정한 스위치를 끕니다. */
	public abstract void unsetFlag(int index);

	/* 지정한 디비트가 켜있는지 체크합니다 */
	public abstract boolean isSetFlag(int index);

	public static class ByteBitSwitch extends BitSwitch {

		final byte[]	BIT_SWITCH;
		byte		status	= 0;

		protected ByteBitSwitch(int size) {
			// Index i maps to mask 1 << i, so size 5 gives 1, 2, 4, 8 and 16. An index outside 0
			// to size-1 fails with ArrayIndexOutOfBoundsException in the flag methods.
			this.BIT_SWITCH = new byte[size];

			for (int i = 0; i < size; i++) {
				BIT_SWITCH[i] = (byte) ((byte) 1 << i);
			}
		}

		public boolean isSwitchOn() {
			// True when any flag is set, since no mask reaches the sign bit.
			return status > 0;
		}

		public void init() {
			this.status = 0;
		}

		public boolean isSetFlag(int index) {
			return (status & BIT_SWITCH[index]) > 0;
		}

		public void setFlag(int index) {
			status = (byte) BitsUtil.mark(status, BIT_SWITCH[index]);
		}

		public void unsetFlag(int index) {
			status = (byte) BitsUtil.unmark(status, BIT_SWITCH[index]);
		}
	}

	public static class ShortBitSwitch extends BitSwitch {

		final short[]	BIT_SWITCH;
		short		status	= 0;

		protected ShortBitSwitch(int size) {
			this.BIT_SWITCH = new short[size];

			for (int i = 0; i < size; i++) {
				BIT_SWITCH[i] = (short) ((short) 1 << i);
			}
		}

		public boolean isSwitchOn() {
			return status > 0;
		}

		public void init() {
			this.status = 0;
		}

		public boolean isSetFlag(int index) {
			return (status & BIT_SWITCH[index]) > 0;
		}

		public void setFlag(int index) {
			status = (short) BitsUtil.mark(status, BIT_SWITCH[index]);
		}

		public void unsetFlag(int index) {
			status = (short) BitsUtil.unmark(status, BIT_SWITCH[index]);
		}
	}

	public static class IntegerBitSwitch extends BitSwitch {

		final int[]	BIT_SWITCH;
		int			status	= 0;

		protected IntegerBitSwitch(int size) {
			this.BIT_SWITCH = new int[size];

			for (int i = 0; i < size; i++) {
				BIT_SWITCH[i] = (int) 1 << i;
			}
		}

		public boolean isSwitchOn() {
			return status > 0;
		}

		public void init() {
			this.status = 0;
		}

		public boolean isSetFlag(int index) {
			return (status & BIT_SWITCH[index]) > 0;
		}

		public void setFlag(int index) {
			status = (int) BitsUtil.mark(status, BIT_SWITCH[index]);
		}

		public void unsetFlag(int index) {
			status = (int) BitsUtil.unmark(status, BIT_SWITCH[index]);
		}
	}

	public static class LongBitSwitch extends BitSwitch {

		final long[]	BIT_SWITCH;
		long		status	= 0;

		protected LongBitSwitch(int size) {
			this.BIT_SWITCH = new long[size];

			for (int i = 0; i < size; i++) {
				// The long cast must come before the shift; shifting an int 1 would wrap for
				// indexes of 32 and up.
				BIT_SWITCH[i] = (long) 1 << i;
			}
		}

		public boolean isSwitchOn() {
			return status > 0;
		}

		public void init() {
			this.status = 0;
		}

		public boolean isSetFlag(int index) {
			return (status & BIT_SWITCH[index]) > 0;
		}

		public void setFlag(int index) {
			status = (long) BitsUtil.mark(status, BIT_SWITCH[index]);
		}

		public void unsetFlag(int index) {
			status = (long) BitsUtil.unmark(status, BIT_SWITCH[index]);
		}
	}
}
