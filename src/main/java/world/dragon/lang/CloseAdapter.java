package world.dragon.lang;

import java.io.Closeable;

import world.dragon.event.DebugEchoEvent;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.UniqueKey;

/**
 * The state runs INIT, then OPEN, then CLOSED, and may go back to OPEN from CLOSED; FINALIZE is
 * set only by finalize. Subclasses supply innerClose.
 */
public abstract class CloseAdapter implements Closeable {

	/**
	 * innerDebug 모드일때 상태값 변경을 디버그 이벤트로 알린다. 운영에서는 발생하지 않도록 한다.
	 */
	private static final boolean INNER_DEBUG = System.getProperty("verbos", "false").equalsIgnoreCase("true");

	final static public int STATE_INIT = 0;
	final static public int STATE_OPEN = 1;
	final static public int STATE_CLOSED = 2;
	final static public int STATE_FINALIZE = 3;
	final public static ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(CloseAdapter.class, "STATE_");

	final static public String getStatusName(CloseAdapter instance) {
		return CONSTANT_MAP.getConstantName(instance.status);
	}

	private final static String DEFAULT_INDEX = CloseAdapter.class.getName();

	/**
	 * 생성된 인스턴스 모니터링 여부를 결정하는 스위치값이다.
	 */
	transient boolean monitor = true;

	/**
	 * 현재 open 상태인지아닌지를 표시하는 상태값이다. 모니터링/컨트롤에 사용되는 스위치값이다.
	 */
	private transient int status = STATE_INIT;

	/**
	 * AbnormalCloseEvent 를 발생시킬지 아닐지를 결정하는 스위치값이다.
	 */
	transient boolean eventFlag;

	/**
	 * 실제사용에서는 이 함수를 사용해야 synchronized가 반드시 적용된다. 멀티스레드 환경에서 반드시 제대로 된 값을 리턴받기 위해서 필요하다.
	 * 
	 * @param status
	 */
	private void setStatus(int status) {
		if (INNER_DEBUG && DebugEchoEvent.isEnable())
			DebugEchoEvent.fire(ResourceContext.getBundledMessage("status.change", getId(), DebugStack.make("state change", DEFAULT_INDEX)));
		synchronized (this) {
			this.status = status;
		}
	}

	/**
	 * 실제사용에서는 이 함수를 사용해야 synchronized가 반드시 적용된다. 멀티스레드 환경에서 반드시 제대로 된 값을 리턴받기 위해서 필요하다.
	 */
	public final int getStatus() {
		int status;
		synchronized (this) {
			status = this.status;
		}
		return status;
	}

	/**
	 * 생성된 인스턴스를 구분하기 위한 고유값이다.
	 */
	private String id = null;

	/**
	 * 생성자
	 */
	protected CloseAdapter() {
		this(true);
	}

	/**
	 * 생성자
	 * 
	 * @param open
	 */
	protected CloseAdapter(boolean open) {
		initialize(open);
	}

	protected final void initialize(boolean open) {
		// 상태를 초기 상태로 만든다.
		setStatus(STATE_INIT);
		// 시스템기본값에 따라 이벤트 발생여부를 결정하고 구분을 위한 고유값을 생성한다.
		eventFlag = AbnormalCloseEvent.isAvailable();
		id = getClass().getName().concat(":").concat(UniqueKey.getUniqueKey());
		// eventFlag and id must be set before this, because innerOpen and fireInstanceCreated both
		// use them.
		if (open)
			innerOpen();
		else if (eventFlag)
			AbnormalCloseEvent.fireInstanceCreated(id);
	}

	public String getId() {
		return id;
	}

	/**
	 * 상태를 open으로 전이한다.
	 */
	protected final void innerOpen() {
		// open상태전이과정 이벤트발생.
		switch (getStatus()) {
		case STATE_INIT:
		case STATE_CLOSED:
			if (eventFlag)
				AbnormalCloseEvent.fireInstanceActivated(id);
			break;
		// Opening twice is reported only when events are on, and the state stays OPEN.
		case STATE_OPEN:
			if (eventFlag)
				AbnormalCloseEvent.fireTryOpenForAlreadyOpenInstance(id);
			break;
		// Opening a finalized instance is reported, but it still goes on to OPEN below.
		case STATE_FINALIZE:
			if (eventFlag)
				AbnormalCloseEvent.fireTryOpenForFinalizedInstance(id);
			else
				CommonLogGW.warn(ResourceContext.getBundledMessage("try.open.for.finalize.instance", id, getStatusName(this), DebugStack.make("wrong state", DEFAULT_INDEX)));

		}
		// 상태를 open으로 만든다.
		setStatus(STATE_OPEN);
	}

	/**
	 * 닫힘 상태로 변경하고 innerClose를 호출한다.
	 */
	final public void close() {

		// Only OPEN goes on to close. A second close returns quietly, and a close after finalize
		// is reported and skipped.
		switch (getStatus()) {
		case STATE_OPEN:
			break;
		case STATE_CLOSED:
			// 이중종료군요.
			if (INNER_DEBUG && eventFlag)
				CommonLogGW.debug(DebugStack.make("close confirm", id));
			return;
		case STATE_FINALIZE:
			if (eventFlag)
				AbnormalCloseEvent.fireTryCloseForFinalizeInstance(id);
			else
				CommonLogGW.warn(ResourceContext.getBundledMessage("try.close.for.finalized.instance", id));
			return;
		// INIT lands here; if filterMessage returns, the instance is closed the same way as an
		// open one.
		default:
			ExceptionGW.filterMessage(-1, "try.close.for.wrong.state.instance", new String[] { id, getStatusName(this) });

		}
		// 마무리는 무조건 호출되야 하므로 try문으로 감싸준다.
		try {
			try {
				// 닫힘 상태로 변경한다.
				if (eventFlag)
					AbnormalCloseEvent.fireInstanceClosed(id);
				// CLOSED is set before innerClose, so a failing innerClose still leaves the
				// instance closed and a later close returns early.
				setStatus(STATE_CLOSED);
				innerClose();
			} catch (Throwable thw) {
				// 닫기중에 문제가 있을수 있는데 이때 이중 exception발생이 필요하지않다.
				ExceptionGW.ignore(thw);
			}
		} finally {
			// 즉시 대기표시를 깨운다.
			synchronized (this) {
				// Wakes every thread waiting on this object's monitor, whether or not innerClose
				// succeeded.
				notifyAll();
			}
		}
	}

	/**
	 * 이 클래스 파생객체를 실제로 사용하는 클래스들이 반드시 오버라이딩되는 함수로 일반 final remove, clear, destroy함수에 해당된다.
	 */
	abstract protected void innerClose();

	/**
	 * When false, finalize closes an unclosed instance without reporting it.
	 */
	protected boolean checkFinalize = true;

	/**
	 * Only CLOSED counts; INIT, OPEN and FINALIZE all give false.
	 */
	public boolean isClose() {
		return getStatus() == STATE_CLOSED;
	}

	/**
	 * Called by the garbage collector. An unclosed instance is reported unless checkFinalize is
	 * false, then closed, and every path ends in FINALIZE.
	 */
	@Override
	protected final void finalize() throws Throwable {
		try {
			// Returning here still runs the outer finally, so closed instances are marked FINALIZE
			// too.
			if (isClose())
				return;
			// checkFinalize인 경우 close 상태가 아니면 오류를 출력한다.
			try {
				if (checkFinalize) {
					if (eventFlag)
						AbnormalCloseEvent.fireUnclosedInstanceFound(id);
					else
						CommonLogGW.warn(ResourceContext.getBundledMessage("unclosed.instance.found", id));
				}
			} finally {
				// close 반드시 호출
				close();
			}
		} finally {
			// 생성된 CloseAdapter는 finalize되서 상태값이 반드시 변경되야한다.
			setStatus(STATE_FINALIZE);

			if (eventFlag)
				AbnormalCloseEvent.fireInstanceFinalized(id);
		}
	}

	/**
	 * Every state but OPEN, INIT included, goes to filterMessage.
	 */
	final protected void checkOpen() {
		switch (getStatus()) {
		case STATE_OPEN:
			return;
		default:
			ExceptionGW.filterMessage("open.check.fail", new String[] { id, getStatusName(this) });
		}
	}

}
