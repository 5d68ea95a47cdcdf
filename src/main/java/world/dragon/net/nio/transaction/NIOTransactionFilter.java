/*
 * Pairs outgoing transaction requests with incoming responses, per session. Attaching the filter
 * gives the session a store keyed by transaction key. filterWrite registers each outbound request
 * there, and messageReceived removes the matching entry and wakes the waiting request. sessionIdle
 * lets each stored request check its own deadline, and sessionClosed wakes all pending requests
 * with a close status. Every access to the store is made while holding the store's monitor.
 */
package world.dragon.net.nio.transaction;

import java.util.Map;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;

import world.dragon.event.DebugEchoEvent;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.net.nio.ExtendDelegator;
import world.dragon.net.nio.reqres.RequestResponseFilter;
import world.dragon.util.ArrayMap;
import world.dragon.util.Descripter;

/**
 * TransactinRequest/IDのマッピングとレスポンスの受渡し
 */
public final class NIOTransactionFilter extends IoFilterAdapter {

	/**
	 * Session attribute holding the per-session store; it is created in onPreAdd and removed in
	 * onPostRemove, and the other handlers expect it to be present.
	 */
	private static final AttributeKey REQUEST_STORE = new AttributeKey(
		RequestResponseFilter.class, "requestStore");

	@Override
	public final void onPreAdd(IoFilterChain parent, String name, IoFilter.NextFilter nextFilter)
			throws Exception {
		// Adding the same instance twice is reported and returns before the store is replaced, so
		// the existing pending requests are kept.
		if (parent.contains(this)) {
			ExceptionGW.filterMessage(-1, ResourceContext
				.getBundledMessage("cannot.add.the.same.filter.instance.more.than.once"));
			return;
		}

		IoSession session = parent.getSession();
		session.setAttribute(REQUEST_STORE, new ArrayMap());
	}

	@Override
	public final void onPostRemove(IoFilterChain parent, String name, IoFilter.NextFilter nextFilter)
			throws Exception {
		IoSession session = parent.getSession();
		destroyRequestStore(getRequestStore(session));
		session.removeAttribute(REQUEST_STORE);
	}

	@Override
	public final void sessionIdle(IoFilter.NextFilter nextFilter, IoSession session, IdleStatus status)
			throws Exception {
		sessionCheck(nextFilter, session);
		nextFilter.sessionIdle(session, status);
	}

	public final void sessionCheck(IoFilter.NextFilter nextFilter, IoSession session)
			throws Exception {

		ArrayMap<Object, TransactionRequest> requestStore = getRequestStore(session);

		synchronized (requestStore) {
			// timoutのmonitorと落とし
			boolean check = false;
			// Removing an entry shifts later indices, so the scan breaks and restarts from index 0
			// after each removal. It ends only after a full pass removes nothing; with three
			// expired entries that takes four passes.
			do {
				check = false;
				int length = requestStore.size();
				for (int i = 0; i < length; i++) {
					if (requestStore.getValueByIndex(i).monitor()) {
						requestStore.removeByIndex(i);
						check = true;
						break;
					}
				}
			} while (check);
		}
	}

	@Override
	public final void messageReceived(IoFilter.NextFilter nextFilter, IoSession session,
			Object message) throws Exception {

		// レスポンス以外はそのまま下位へ
		if (!(message instanceof TransactionResponse)) {
			nextFilter.messageReceived(session, message);
			return;
		}

		TransactionResponse response = (TransactionResponse) message;
		ArrayMap<Object, TransactionRequest> requestStore = getRequestStore(session);

		synchronized (requestStore) {
			// The entry is removed on the first match, so a second response with the same key
			// finds nothing and is reported as missing.
			TransactionRequest request = (TransactionRequest) requestStore.remove(response
				.getTransactionKey());

			// An unknown key is only logged and reported; the response is still passed downstream
			// below.
			if (request == null) {
				CommonLogGW.warn(ResourceContext.getBundledMessage("unknown.request.id", String
					.valueOf(session.getId()), String.valueOf(response.getTransactionKey()),
					Descripter.makeDescription(message)));
				NIOTransactionEvent.fireMissingRequestId(response.getTransactionKey(), message);
			} else {

				if (DebugEchoEvent.isEnable())
					DebugEchoEvent.fire(ResourceContext.getBundledMessage("receve.response", String
						.valueOf(session.getId()), String.valueOf(request.getTransactionKey()),
						Descripter.makeDescription(message)));
				// The link must be set before signal, because a response arriving after a timeout
				// fires an event that reads the request from the response.
				response.setRequest(request);
				request.signal(response);
			}
		}

		nextFilter.messageReceived(session, response);
	}

	@Override
	public void filterWrite(IoFilter.NextFilter nextFilter, IoSession session,
			WriteRequest writeRequest) throws Exception {

		Object message = writeRequest.getMessage();

		// 送出するrequestをIDで登録、重複IDは拒否
		if (message instanceof TransactionRequest) {
			TransactionRequest request = (TransactionRequest) message;
			Object oldValue = null;
			Object requestId = request.getTransactionKey();
			ArrayMap<Object, TransactionRequest> requestStore = getRequestStore(session);
			synchronized (requestStore) {
				oldValue = requestStore.get(requestId);
				// A key already pending fires a duplicate event and throws, so the write is not
				// passed on and the first request stays registered.
				if (oldValue != null) {
					NIOTransactionEvent.fireDuplicateRequestId(requestId, message);
					throw new IllegalStateException("Duplicate request ID: "
						+ request.getTransactionKey());
				}
				requestStore.put(requestId, request);
			}
		}
		nextFilter.filterWrite(session, writeRequest);
	}

	@Override
	public final void sessionClosed(IoFilter.NextFilter nextFilter, IoSession session)
			throws Exception {
		ArrayMap<Object, TransactionRequest> requestStore = getRequestStore(session);

		// Each pending request is woken with a close status and the store is emptied, so no waiter
		// keeps blocking until its deadline.
		synchronized (requestStore) {
			// 待機中の全requestにsession closeを通知
			int length = requestStore.size();
			for (int i = 0; i < length; i++) {
				TransactionRequest request = requestStore.getValueByIndex(i);
				request.signal(TransactionObject.TRANSACTION_CHANNEL_CLOSE, null);
			}
			requestStore.clear();
		}

		nextFilter.sessionClosed(session);
	}

	@SuppressWarnings("unchecked")
	private final ArrayMap<Object, TransactionRequest> getRequestStore(IoSession session) {
		// ExtendDelegator fetches the attribute as an ArrayMap; the unchecked cast only adds the
		// key and value types.
		return (ArrayMap<Object, TransactionRequest>) ExtendDelegator.getTypedAttribute(session, REQUEST_STORE,
			ArrayMap.class);
	}

	protected void destroyRequestStore(Map<Object, TransactionRequest> requestStore) {

	}

}
