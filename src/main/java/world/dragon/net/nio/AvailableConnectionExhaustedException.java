package world.dragon.net.nio;

import java.util.ArrayList;
import java.util.List;

/**
 * 더이상 사용 가능한 연결이 없음을 나타낸다.
 * <p>
 * 연결 시도 중 발생한 오류들은 {@link #getErrorHistory()} 를 통해서 확인할 수 있다.
 **/
public final class AvailableConnectionExhaustedException extends RuntimeException {

	private static final long serialVersionUID = 2807001772135089022L;

	final ArrayList<Throwable> stack = new ArrayList<Throwable>();

	public AvailableConnectionExhaustedException(final String msg,
			final Throwable thw) {
		super(msg, thw);
		// The cause also becomes the first history entry, so a null cause leaves the history
		// empty.
		append(thw);
	}

	public final void append(final Throwable thw) {
		// Null errors are dropped, so every history entry is non-null.
		if (null == thw)
			return;
		stack.add(thw);
	}

	public final List<Throwable> getErrorHistory() {
		return this.stack;
	}

}
