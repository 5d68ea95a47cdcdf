/*
 * Builds process-unique keys from a base-36 prefix plus a base-36 counter. The prefix is fixed
 * once from the start time and this instance's identity hash.
 */
package world.dragon.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 프로세스 안에서 유일한 키를 만든다. 파일 이름으로 써도 안전하다.
 */
public final class UniqueKey {
	private static final UniqueKey INSTANCE = new UniqueKey();

	private final String prefix = Long.toString(System.currentTimeMillis(), 36) + "-"
			+ Integer.toString(System.identityHashCode(this), 36) + "-";

	private final AtomicLong sequence = new AtomicLong();

	private UniqueKey() {
	}

	public static final UniqueKey getInstance() {
		return INSTANCE;
	}

	public static final String getUniqueKey() {
		return INSTANCE.generate();
	}

	public final String generate() {
		// incrementAndGet makes the first key end in 1; the 36th key ends in 10.
		return prefix + Long.toString(sequence.incrementAndGet(), 36);
	}
}
