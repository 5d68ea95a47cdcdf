/*
 * Emits tracing events through the BroadcastEventBroker, either as standalone spot traces or as a
 * start, log and finish sequence grouped under one transaction id. The current transaction id is
 * kept in ThreadAttribute under THREAD_INDEX_TRANSACTION_ID: fireTransactionStart creates it,
 * fireTransactionLog reads it, and fireTransactionFinish removes it. Calls made out of that order
 * do not throw; fireTransactionCrash reports them as their own event types. toString formats
 * transaction events as colon-separated text for listeners.
 */
package world.dragon.event;

import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.UniqueKey;

/**
 * <pre>
 *  程式: TraceEvent.java
 *  描述: 追蹤事件包裝.
 * </pre>
 */
public final class TraceEvent extends BroadcastEvent {

	private static final long serialVersionUID = 3743761245139595054L;
	public static final int TYPE_SPOT_TRACE = 1;
	public static final int TYPE_TRANSACTION_START = 2;
	public static final int TYPE_TRANSACTION_LOG = 3;
	public static final int TYPE_TRANSACTION_FINISH = 4;
	/**
	 * 名詞定義:<br>
	 * <ol>
	 * <li>Crash : 未預期的使用事件事務，例如連續start二次。</li>
	 * </ol>
	 * 狀況描述:<br>
	 * <ol>
	 * <li>TYPE_UNCLOSED_TRANSACTION_FOUND : 事務未關閉，異常狀態。</li>
	 * <li>TYPE_OUTOF_TRANSACTION_CALL : 非事務中呼叫closing或log，程式錯誤。</li>
	 * </ol>
	 */
	public static final int TYPE_UNCLOSED_TRANSACTION_FOUND = 5;
	public static final int TYPE_OUTOF_TRANSACTION_CALL = 6;

	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(TraceEvent.class, "TYPE_");

	/**
	 * 當前Thread ID鍵值, 將按照Thread獨立追蹤.
	 */
	public static final String KEY_THREAD_ID = "KEY_THREAD_ID";

	/**
	 * 當前Thread NAME鍵值, 將按照Thread獨立追蹤.
	 */
	public static final String KEY_THREAD_NAME = "KEY_THREAD_NAME";

	/**
	 * TRANSACTION ID鍵值, 將按照Thread獨立追蹤.
	 */
	public static final String KEY_TRANSACTION_ID = "KEY_TRANSACTION_ID";

	/**
	 * KEY_MESSAGE鍵值.
	 */
	public static final String KEY_MESSAGE = "KEY_MESSAGE";

	/**
	 * 交易id存放索引, 不同的類別的追蹤獨立開來.
	 */
	public static final String THREAD_INDEX_TRANSACTION_ID = KEY_TRANSACTION_ID.concat("@").concat(
			TraceEvent.class.getName());

	static {
		// Registers the composed index key with ThreadAttribute when the class is initialised,
		// before any fire method can use it.
		ThreadAttribute.regist(THREAD_INDEX_TRANSACTION_ID, "thread.attribute.index.trace.event.transaction.id");
	}

	/**
	 * 確認是否有可用的監聽事件器.
	 * 
	 * @return
	 */
	public final static boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(TraceEvent.class);
	}

	public final static boolean isOnTransaction() {
		// True only when a listener accepts TraceEvent and a transaction id is currently set; the
		// fire methods themselves check neither.
		return isAvailable() && ThreadAttribute.getAttribute(THREAD_INDEX_TRANSACTION_ID) != null;
	}

	/**
	 * 基本追蹤.
	 * 
	 * @param log
	 */
	public final static void fireSpotTrace(String log) {
		TraceEvent event = new TraceEvent(TYPE_SPOT_TRACE);
		event.setAttribute(KEY_MESSAGE, log);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * 開始追蹤事務.
	 */
	public final static void fireTransactionStart() {
		// Removing rather than reading lets a second start without a finish be detected: the stale
		// id is reported as TYPE_UNCLOSED_TRANSACTION_FOUND and then replaced by a fresh unique
		// key.
		Object oldTr = ThreadAttribute.removeAttribute(THREAD_INDEX_TRANSACTION_ID);

		// 找到之前未關閉的事務
		if (oldTr != null) {
			fireTransactionCrash(String.valueOf(oldTr));
		}

		// 產生新的追蹤事務.
		String tr = UniqueKey.getUniqueKey();
		ThreadAttribute.setAttribute(THREAD_INDEX_TRANSACTION_ID, tr);

		// 事件開始.
		TraceEvent event = new TraceEvent(TYPE_TRANSACTION_START);
		event.setAttribute(KEY_THREAD_ID, Thread.currentThread().getId());
		event.setAttribute(KEY_THREAD_NAME, Thread.currentThread().getName());
		event.setAttribute(KEY_TRANSACTION_ID, tr);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * 追蹤事務內容.
	 * 
	 * @param log
	 */
	public final static void fireTransactionLog(String log) {

		// Read without removing, so several logs can share one transaction until
		// fireTransactionFinish clears it.
		Object trObj = ThreadAttribute.getAttribute(THREAD_INDEX_TRANSACTION_ID);

		// 尚未註冊事務, 交易崩潰.
		if (trObj == null) {
			// A null id makes fireTransactionCrash choose TYPE_OUTOF_TRANSACTION_CALL, and no log
			// event is sent.
			fireTransactionCrash(null);
			return;
		}

		String tr = trObj.toString();
		// 事務記錄.
		TraceEvent event = new TraceEvent(TYPE_TRANSACTION_LOG);
		event.setAttribute(KEY_THREAD_ID, Thread.currentThread().getId());
		event.setAttribute(KEY_THREAD_NAME, Thread.currentThread().getName());
		event.setAttribute(KEY_TRANSACTION_ID, tr);
		event.setAttribute(KEY_MESSAGE, log);
		BroadcastEventBroker.getInstance().broadcast(event);

	}

	/**
	 * 結束追蹤事務.
	 */
	public final static void fireTransactionFinish() {
		// Removal ends the transaction, so a second finish in a row finds null and is reported as
		// an out-of-transaction call.
		Object oldTr = ThreadAttribute.removeAttribute(THREAD_INDEX_TRANSACTION_ID);

		// 尚未註冊事務, 交易崩潰.
		if (oldTr == null) {
			fireTransactionCrash(null);
			return;
		}

		String tr = oldTr.toString();
		// 事件結束.
		TraceEvent event = new TraceEvent(TYPE_TRANSACTION_FINISH);
		event.setAttribute(KEY_THREAD_ID, Thread.currentThread().getId());
		event.setAttribute(KEY_THREAD_NAME, Thread.currentThread().getName());
		event.setAttribute(KEY_TRANSACTION_ID, tr);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	private final static void fireTransactionCrash(String tr) {
		// 事件崩潰
		TraceEvent event = new TraceEvent((tr == null) ? TYPE_OUTOF_TRANSACTION_CALL	: TYPE_UNCLOSED_TRANSACTION_FOUND);
		event.setAttribute(KEY_THREAD_ID, Thread.currentThread().getId());
		event.setAttribute(KEY_THREAD_NAME, Thread.currentThread().getName());
		event.setAttribute(KEY_TRANSACTION_ID, tr);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public final String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	public String getEventName() {
		return this.getEventName(this.getType());
	}

	private TraceEvent(int type) {
		super(type);
	}

	public String toString() {
		// Start and finish share one format through fall-through,
		// eventName:transactionId:threadId:threadName. A log renders
		// eventName:transactionId:message, and any other type uses the superclass form.
		switch (this.getType()) {
		case TYPE_TRANSACTION_START:
			// 開始事務.
		case TYPE_TRANSACTION_FINISH: {
			// 結束事務.
			StringBuffer buffer = null;
			try {
				// The buffer comes from ResourceContext and is handed back in the finally block;
				// the result string is built before that block runs.
				buffer = ResourceContext.getAppendable();
				buffer.append(this.getEventName());
				buffer.append(':');
				buffer.append(getStringAttribute(KEY_TRANSACTION_ID));
				buffer.append(':');
				buffer.append(getAttribute(KEY_THREAD_ID));
				buffer.append(':');
				buffer.append(getStringAttribute(KEY_THREAD_NAME));
				return buffer.toString();
			} finally {
				ResourceContext.recycleAppendable(buffer);
			}
		}
		case TYPE_TRANSACTION_LOG: {
			// 交易事務.
			StringBuffer buffer = null;
			try {
				buffer = ResourceContext.getAppendable();
				buffer.append(this.getEventName());
				buffer.append(':');
				buffer.append(getStringAttribute(KEY_TRANSACTION_ID));
				buffer.append(':');
				buffer.append(getStringAttribute(KEY_MESSAGE));
				return buffer.toString();
			} finally {
				ResourceContext.recycleAppendable(buffer);
			}
		}
		}
		return super.toString();
	}

	/**
	 * 追蹤事件監聽器.
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<TraceEvent> {

		protected Listener() {
			this(false);
		}

		protected Listener(boolean auto) {
			super(TraceEvent.class, auto);
		}
	}
}
