/*
 * Pending request that a caller can block on until a response arrives, the deadline passes or the
 * session closes. The filter registers it by ID, and a heartbeat monitor polls monitor(). Incoming
 * responses, the timeout and a session close all reach it through signal, which records the result
 * under the object's lock and wakes waiters in awaitResponse. A single response ends it at once,
 * while partial responses queue until a last one arrives. Equality and hashing use only the ID.
 */
package world.dragon.net.nio.reqres;

import java.util.ArrayList;

import world.dragon.async.MonitorTarget;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;

/**
 * リクエストクラス
 */
public final class Request implements MonitorTarget {
	// ■ [インスタンス変数] ■
	private final Object id;
	private final Object message;
	/**
	 * Holds an absolute deadline in epoch milliseconds, computed in the constructor, not a
	 * duration.
	 */
	private final long timeoutMillis; // request timeout[ms]

	/** 複数のレスポンスを受け取る場合はこのフィールドは使用しない */
	private Response response = null;

	private ArrayList<Response> responses = null;
	/**
	 * Set by a timeout or session-close response. Once set, later real responses are only reported
	 * as late and dropped.
	 */
	private Response terminatedResponse = null; // timeout or session-closeによる終了用

	/**
	 * Set when a single or last response arrives. After that, monitor ends without a timeout and
	 * signal rejects further responses.
	 */
	private volatile boolean endOfResponses = false;

	// ■ [コンストラクタ] ■
	public Request(final Object id, final Object message, final long timeoutMillis) {
		if (id == null) {
			throw new IllegalArgumentException("id");
		}

		if (message == null) {
			throw new IllegalArgumentException("message");
		}

		if (timeoutMillis < 0) {
			throw new IllegalArgumentException("timeout: " + timeoutMillis + " (expected: 0+)");
		}

		this.id = id;
		this.message = message;
		final long now = System.currentTimeMillis();
		// Clamps the deadline instead of overflowing. For example, with now=1000 and
		// timeoutMillis=Long.MAX_VALUE-500, the value exceeds Long.MAX_VALUE-1000, so the deadline
		// becomes Long.MAX_VALUE. A timeout of 0 gives a deadline of now.
		this.timeoutMillis = (timeoutMillis > Long.MAX_VALUE - now) ? Long.MAX_VALUE : now + timeoutMillis;
	}

	// ■ [publicメソッド] ■
	public final Object getId() {
		return this.id;
	}

	public final Object getMessage() {
		return this.message;
	}

	/**
	 * タイムアウト時間をミリ秒で取得します。
	 * 
	 * @return タイムアウト時間
	 */
	public final long getTimeoutMillis() {
		return this.timeoutMillis;
	}

	/**
	 * responses内部バッファーを使うかを返します。
	 * 
	 * @return responses内部バッファーを使う場合true
	 */
	public boolean isUseResponseQueue() {
		return (responses != null);
	}

	/**
	 * レスポンスを受け取ったかを返します。
	 * 
	 * @return レスポンスを受け取った場合true
	 */
	public boolean hasResponse() {
		// Stays true after awaitResponse has drained the queue, because the list is never reset to
		// null.
		return (responses != null) || (response != null);
	}

	/** 監視スレッド用 */
	@Override
	public final boolean monitor() {
		// Returns false while the deadline is ahead. Afterwards it returns true, first signalling
		// a timeout response unless all responses have already arrived.
		synchronized (this) {
			if (this.timeoutMillis > System.currentTimeMillis()) {
				return false;
			}

			if (this.endOfResponses) {
				return true;
			}
		}

		signal(Response.createTimeoutResponse(this));
		return true;
	}

	/**
	 * レスポンスを通知します。<br>
	 * 複数回のレスポンスを受け取る場合、最後のレスポンスの種別で受信を終了します。
	 * 
	 * @param response
	 */
	final void signal(final Response response) {
		synchronized (this) {
			try {
				if (this.endOfResponses) {
					// レスポンスラストをすでに受け取っているの場合
					if (response.getType() == 3) {
						return;
					}

					if (this.response != null) {
						ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("already.receive.whole.response"));
						return;
					}

					if (this.responses != null) {
						ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("already.receive.partial.last.response"));
						return;
					}

					ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("internal.error.illegal.state"));
					return;
				}

				if (this.terminatedResponse != null) {
					if (NIOReqResEvent.isAvailable()) {
						NIOReqResEvent.fireTimeoutResponseReceived(response);
					}

					return;
				}

				// Type 0 finishes at once. Types 1 and 2 fall through to the queue below, and type
				// 2 also marks the end. Types 3 and 4 record a terminal response and fire an
				// event.
				switch (response.getType()) {
				case 0: // 単一レスポンス
					this.response = response;
					this.endOfResponses = true;
					return;
				case 1: // 途中のレスポンス
					break;
				case 2: // 最後のレスポンス
					this.endOfResponses = true;
					break;
				case 3: // タイムアウト
					this.terminatedResponse = response;

					if (NIOReqResEvent.isAvailable() == true) {
						NIOReqResEvent.fireTimeoutForRequest(this);
					}

					return;
				case 4: // セッションクローズ
					this.terminatedResponse = response;

					if (NIOReqResEvent.isAvailable() == true) {
						NIOReqResEvent.fireSessionCloseForRequest(this);
					}

					return;
				default:
					return;
				}

				// Partial responses cannot be added once a single response is stored.
				if (this.response == null) {
					if (this.responses == null) {
						this.responses = new ArrayList<Response>();
					}

					this.responses.add(response);
				} else {
					ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("cannot.call.response.is.already.assign"));
				}

			} finally {
				// Runs on every path, including the early returns, so blocked callers always
				// recheck state.
				notifyAll();
			}
		}
	}

	/**
	 * レスポンスを待ちます。
	 * 
	 * @return レスポンス
	 * @throws RequestTimeoutException
	 *             タイムアウトした場合
	 */
	public final Response awaitResponse() throws RequestTimeoutException {
		// Returns the single response first, then the oldest queued partial response, then the
		// timeout or close response, so repeated calls drain the queue in order. Each wait lasts
		// only until the deadline: with deadline 5000 and now 4800, it waits up to 200 ms.
		// Interrupts are swallowed and the loop rechecks. If the deadline passes with nothing
		// recorded, it throws even if the monitor has not yet signalled.
		do {
			synchronized (this) {
				if (this.response != null) {
					// 処理成功
					return this.response;
				}

				if (this.responses!= null && this.responses.size() > 0) {
					final Response res = this.responses.remove(0);
					// 処理成功
					return res;
				}

				if (this.terminatedResponse != null) {
					// 処理成功。
					return this.terminatedResponse;
				}

				final long interval = this.timeoutMillis - System.currentTimeMillis();

				if (interval > 0) {
					try {
						wait(interval);
					} catch (final InterruptedException e) {
						// IGNORE
					}
				}
			}
		} while (this.timeoutMillis > System.currentTimeMillis());

		// 処理失敗。
		throw new RequestTimeoutException(this);
	}
	
	  @Override
	    public int hashCode() {
	        return getId().hashCode();
	    }

	    @Override
	    public boolean equals(Object o) {
	        if (o == this) {
	            return true;
	        }

	        if (o == null) {
	            return false;
	        }

	        if (!(o instanceof Request)) {
	            return false;
	        }

	        Request that = (Request) o;
	        return getId().equals(that.getId());
	    }
	    
	    @Override
	    public String toString() {
	        String timeout;

	        long t = getTimeoutMillis();
	        // Long.MAX_VALUE is the clamped deadline, shown as "max".
	        if (t == Long.MAX_VALUE) {
	            timeout = "max";
	        } else {
	            timeout = String.valueOf(getTimeoutMillis());
	        }

	        return "request: {"
	            + " id=" + getId()
	            + ", timeout=" + timeout
	            + ", message=" + getMessage()
	            + " }";
	    }
}
