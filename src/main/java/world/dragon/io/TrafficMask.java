/*
 * Tracks whether a read and a write are in progress as two flags in a two-bit BitSwitch, cleared
 * by initialize. Starting a mode that is already on passes a message, including the current state,
 * to ExceptionGW.filterMessage. Each end method clears its own flag.
 */
package world.dragon.io;

import java.io.Closeable;
import java.io.IOException;

import world.dragon.lang.ExceptionGW;
import world.dragon.util.BitSwitch;

public final class TrafficMask implements Closeable {

	/**
	 * Bit positions in the switch for the read flag and the write flag.
	 */
	private static final byte READ_OFFSET = 0, WRITE_OFFSET = 1;

	public static final TrafficMask getInstance() {
		return new TrafficMask();
	}

	final BitSwitch bitSwitch;

	private TrafficMask() {
		this.bitSwitch = BitSwitch.getInstance(2);
		this.initialize();
	}

	public final void initialize() {
		this.bitSwitch.init();
	}

	public final boolean isInTransaction() {
		return this.bitSwitch.isSwitchOn();
	}

	public void startRead() {
		if (this.isInRead()) {
			ExceptionGW.filterMessage("already.in.reading.mode:" + this.toString());
			return;
		}

		this.bitSwitch.setFlag(READ_OFFSET);
	}

	public void endRead() {
		this.bitSwitch.unsetFlag(READ_OFFSET);
	}

	public boolean isInRead() {
		return this.bitSwitch.isSetFlag(READ_OFFSET);
	}

	public void startWrite() {
		if (this.isInWrite()) {
			ExceptionGW.filterMessage("already.in.writing.mode:" + this.toString());
		}

		this.bitSwitch.setFlag(WRITE_OFFSET);
	}

	public void endWrite() {
		this.bitSwitch.unsetFlag(WRITE_OFFSET);
	}

	public boolean isInWrite() {
		return this.bitSwitch.isSetFlag(WRITE_OFFSET);
	}

	@Override
	public void close() throws IOException {
	}

	/**
	 * Renders both flags as reading or idle, then writing or idle. For example, [reading:idle]
	 * means only a read is open.
	 */
	public String toString() {
		StringBuffer sb = null;
		try {
			sb = new StringBuffer();
			sb.append('[');
			sb.append(this.isInRead() ? "reading" : "idle");
			sb.append(':');
			sb.append(this.isInWrite() ? "writing" : "idle");
			sb.append(']');
			return sb.toString();
		} finally {
			sb = null;
		}
	}
}
