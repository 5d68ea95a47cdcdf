/*
 * Represents one outbound request that a caller blocks on until a response, a timeout, a session
 * close or a session error arrives. The constructor fixes an absolute deadline and inserts a
 * per-request filter at the front of the session's chain. The transaction filter and that inner
 * filter call a signal method, which sets the status under this object's monitor, wakes waiters
 * and removes the inner filter. awaitResponse loops on that status and the deadline, and monitor
 * lets idle checks expire requests.
 */
package world.dragon.net.nio.transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;

import world.dragon.event.DebugEchoEvent;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.AtomicReferenceAdapter;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.net.nio.SessionCloseException;
import world.dragon.net.nio.SessionRaiseErrorException;
import world.dragon.util.UniqueKey;

/**
 * ID付きのリクエスト、応答をawaitResponseで待ち受ける
 */
public final class TransactionRequest extends TransactionObject {

	/**
	 * Absolute deadline in epoch milliseconds, not a duration; it is zero for instances built by
	 * the no-argument constructor.
	 */
	private final transient long timeoutMillis;

	/**
	 * Holds the response's payload once received; hasResponse is true only when that payload is
	 * non-null.
	 */
	private Object response = null;

	public String getTargetClassName() {
		return TransactionRequest.class.getName();
	}

	@Override
	public final void serialize(OutputStream out) throws IOException {
		super.serialize(out);
		StreamSerializer.record(out, response);
	}

	@Override
	public final void deserialize(InputStream in) throws IOException {
		super.deserialize(in);
		response = StreamSerializer.load(in);
	}

	public TransactionRequest() {
		timeoutMillis = 0L;
		filterKey = Constant.BLANK_STRING;
	}

	IoSession session = null; /* どこに飛ばすか */
	// session close/errorを待機中のrequestへ通知する
	final IoFilter handler = new IoFilterAdapter() {
		@Override
		public void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception {
			signal(TRANSACTION_CHANNEL_CLOSE, null);
			super.sessionClosed(nextFilter, session);
		}

		@Override
		public void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause)
				throws Exception {
			signal(TRANSACTION_CHANNEL_ERROR, cause);
			super.exceptionCaught(nextFilter, session, cause);
		}

	};
	final transient String filterKey;

	public TransactionRequest(IoSession session, Object id, Object message, long timeout/* 同期タイムアウトms */) {
		super(id, message);
		if (message == null)
			throw new IllegalArgumentException("message");
		if (timeout < 0L)
			throw new IllegalArgumentException("timeout: " + timeout + " (expected: 0+)");

		// The unique suffix keeps the filter name distinct, so concurrent requests on one session
		// each get their own chain entry.
		filterKey = TransactionRequest.class.getName().concat(".").concat(UniqueKey.getUniqueKey());
		session.getFilterChain().addFirst(filterKey, handler);

		long now = System.currentTimeMillis();
		// 桁あふれ時は上限に丸める
		this.timeoutMillis = timeout > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeout;
		this.session = session;
	}

	public final long getTimeoutMillis() {
		return this.timeoutMillis;
	}

	public boolean hasResponse() {
		return response != null;
	}

	// 周期監視、storeから外すべき場合にtrue
	public final boolean monitor() {
		// Before the deadline the request stays in the store. After it, a request already holding
		// a payload is simply dropped. Otherwise the request is signalled as timed out, so a
		// blocked awaitResponse throws, and it is dropped as well.
		synchronized (this) {

			if (this.timeoutMillis > System.currentTimeMillis()) {
				// タイムアウト前
				return false;
			}

			if (hasResponse()) {
				// 搬入済み
				return true;
			}
		}
		
		if (DebugEchoEvent.isEnable())
			DebugEchoEvent.fire(ResourceContext.getBundledMessage("transaction.timeout.by.monitor", String
				.valueOf(session.getId()), getTransactionKey().toString()));

		// This overwrites any earlier status, including close or error.
		signal(TRANSACTION_FINISH_WITH_TIMEOUT);
		return true;
	}

	private transient int status = TRANSACTION_START;
	private transient Object statusObject = null;

	final void signal(int code) {
		signal(code, null);
	}

	final void signal(int code, Object msg) {
		synchronized (this) {
			status = code;
			statusObject = msg;
			notifyAll();
		}
		if (session.getFilterChain().contains(filterKey))
			session.getFilterChain().remove(filterKey);
	}

	/**
	 * Only a request still starting accepts the payload. One already timed out reports the late
	 * response as an event, and other statuses ignore it. Waiters are woken in every case.
	 */
	final void signal(TransactionResponse response) {
		synchronized (this) {
			try {
				switch (this.status) {
				case TransactionObject.OBJECT_INITIALIZE:
				case TransactionObject.TRANSACTION_START:
					if (this.response != null)
						ExceptionGW.filterMessage(-1, ResourceContext
							.getBundledMessage("already.receive.whole.response"));
					// Extracting clears the payload from the response object, leaving this request
					// as its only holder.
					this.response = response.getMessage(true);
					response.setProcess(true);
					this.status = TransactionObject.TRANSACTION_FINISH_WITH_RESULT;
					break;
				case TransactionObject.TRANSACTION_FINISH_WITH_TIMEOUT:
					NIOTransactionEvent.fireTimeoutResponseReceived(response);
					break;
				}
			} finally {
				notifyAll();
			}
		}

		if (session.getFilterChain().contains(filterKey))
			session.getFilterChain().remove(filterKey);
	}

	/**
	 * Each pass checks the status first, so a result, close or error signalled earlier is acted on
	 * before any wait. Otherwise it waits at most the time left to the deadline, and once the
	 * deadline has passed it throws a timeout. An interrupt only ends the current wait early, and
	 * the loop then re-checks.
	 */
	public final Object awaitResponse() throws TransactionTimeoutException {
		for (;;) {
			synchronized (this) {
				switch (status) {
				case TransactionObject.TRANSACTION_FINISH_WITH_RESULT:
					return this.response;
				case TransactionObject.TRANSACTION_FINISH_WITH_TIMEOUT:
					NIOTransactionEvent.fireTimeoutForRequest(this);
					throw new TransactionTimeoutException(this);
				case TransactionObject.TRANSACTION_CHANNEL_CLOSE:
					NIOTransactionEvent.fireSessionCloseForRequest(this);
					throw new SessionCloseException(session);
				case TransactionObject.TRANSACTION_CHANNEL_ERROR:
					NIOTransactionEvent
						.fireSessionRaiseError(this,
							statusObject instanceof Throwable ? (Throwable) statusObject : null);
					throw new SessionRaiseErrorException(session,
						statusObject instanceof Throwable ? (Throwable) statusObject : null);
				}
				long timeout = this.timeoutMillis - System.currentTimeMillis();

				if (timeout > 0L) {
					try {
						wait(timeout);
					} catch (InterruptedException ie) {
					}
				}
			}

			if (this.timeoutMillis <= System.currentTimeMillis()) {
				NIOTransactionEvent.fireTimeoutForRequest(this);
				throw new TransactionTimeoutException(this);
			}
		}
	}

	@Override
	public int hashCode() {
		// Hashing and equality use only the transaction key, matching how the filter keys its
		// store.
		return getTransactionKey().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}

		if (o == null) {
			return false;
		}

		if (!(o instanceof TransactionRequest)) {
			return false;
		}

		TransactionRequest that = (TransactionRequest) o;
		return getTransactionKey().equals(that.getTransactionKey());
	}

	/**
	 * Builds the toString text; the timeout shown is the absolute deadline, printed as max when it
	 * was clamped. The buffer borrowed from ResourceContext is returned in finally.
	 */
	final AtomicReferenceAdapter<String> adapter = new AtomicReferenceAdapter<String>() {
		@Override
		protected String make() {
			long timeout = getTimeoutMillis();
			String descript = String.valueOf(getMessage(false));
			StringBuffer buffer = null;
			
			try {
				buffer = ResourceContext.getAppendable();
				buffer.append("request: { id=");
				buffer.append(getTransactionKey());
				buffer.append(", timeout=");
				buffer.append(timeout == Long.MAX_VALUE ? "max" : String.valueOf(timeout));
				buffer.append(", message=");
				buffer.append(descript);
				buffer.append(" }");
				return buffer.toString();
			} finally {
				ResourceContext.recycleAppendable(buffer);
			}
		}
	};

	@Override
	public String toString() {
		return adapter.getValue();
	}

}
