/*
 * MINA filter that pairs outgoing Request objects with incoming response messages. On write, a
 * Request is stored per session by ID and handed to the heartbeat monitor for timeouts, and only
 * its bare message goes downstream. On receive, the configured ResponseInspector extracts the ID
 * and response type. The matching Request is signalled and a Response wrapping it is passed on,
 * while messages without an ID pass through unchanged. onPreAdd installs the inspector and an
 * empty store on the session, and a session close signals every pending request with a close
 * response.
 */
package world.dragon.net.nio.reqres;

import java.util.Map;

import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.util.WriteRequestFilter;

import world.dragon.annotation.MemberField;
import world.dragon.async.HeartBeatMonitor;
import world.dragon.event.DebugEchoEvent;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.net.nio.ExtendDelegator;
import world.dragon.util.ArrayMap;

/**
 * リクエストとレスポンスの連結管理フィルタクラスです。
 */
public final class RequestResponseFilter extends WriteRequestFilter {
	private static final AttributeKey RESPONSE_INSPECTOR
			= new AttributeKey(RequestResponseFilter.class, "responseInspector");
	private static final AttributeKey REQUEST_STORE
			= new AttributeKey(RequestResponseFilter.class, "requestStore");

	/**
	 * One monitor per filter instance, started in onPreAdd and fed requests from every session the
	 * filter serves.
	 */
	final HeartBeatMonitor<Request> monitor
			= new HeartBeatMonitor<Request>();

	/**
	 * インスタンスを生成します。
	 */
	public RequestResponseFilter() {

	}

	/**
	 * インスタンスを生成します。
	 * 
	 * @param responseInspector
	 */
	public RequestResponseFilter(final ResponseInspector responseInspector) {
		this();
		this.responseInspector = responseInspector;
	}

	@Override
	public final void onPreAdd(final IoFilterChain parent, final String name, final IoFilter.NextFilter nextFilter) throws Exception {
		// When the filter instance is already in the chain or no inspector is set, the condition
		// is reported and no session state is installed.
		if (parent.contains(this)) {
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("cannot.add.the.same.filter.instance.more.than.once"));
			return;
		}

		if (this.responseInspector == null) {
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("response.inspector.is.null"));
			return;
		}

		this.monitor.start();
		final IoSession session = parent.getSession();
		session.setAttribute(RESPONSE_INSPECTOR, this.responseInspector);
		session.setAttribute(REQUEST_STORE, new ArrayMap<Object, Request>());
	}

	@Override
	public final void onPostRemove(final IoFilterChain parent, final String name, final IoFilter.NextFilter nextFilter) throws Exception {
		final IoSession session = parent.getSession();
		destroyRequestStore(getRequestStore(session));
		session.removeAttribute(REQUEST_STORE);
		session.removeAttribute(RESPONSE_INSPECTOR);
	}

	@Override
	public final void messageReceived(final IoFilter.NextFilter nextFilter, final IoSession session, final Object message) throws Exception {
		final ResponseInspector responseInspector
				= ExtendDelegator.getTypedAttribute(session, RESPONSE_INSPECTOR, ResponseInspector.class);
		// A null ID marks a message that is not a response, so it goes to the next filter
		// untouched.
		final Object requestId = responseInspector.getRequestId(message);

		if (requestId == null) {
			nextFilter.messageReceived(session, message);
			return;
		}

		final int type = responseInspector.getResponseType(message);

		// Negative types are reported to the chain as errors. Values above 2 reach the default
		// branch below and throw InternalError.
		if (type < 0) {
			nextFilter.exceptionCaught(session, new IllegalStateException(ResourceContext.getBundledMessage("getResponseType().may.not.return.null", responseInspector.getClass().getName())));
			return;
		}

		// Map
		final Map<Object, Request> requestStore = getRequestStore(session);
		final Request request;

		// Single and last responses remove the entry, so any later response with that ID counts as
		// unknown. Partial responses leave the entry in place for more.
		switch (type) {
		case 0: // 単一レスポンス
		case 2: // 最後のレスポンス
			synchronized (requestStore) {
				request = requestStore.remove(requestId);
			}
			break;
		case 1: // 途中のレスポンス
			synchronized (requestStore) {
				request = requestStore.get(requestId);
			}
			break;
		default:
			throw new InternalError();
		}

		// With no pending request, the message is dropped rather than passed on, after optional
		// logging and an event.
		if (request == null) {
			if (DebugEchoEvent.isEnable()) {
				CommonLogGW.warn("Unknown request ID '" + requestId + "' for the response message. Timed out already?: " + message);
			}

			if (NIOReqResEvent.isAvailable()) {
				NIOReqResEvent.fireMissingRequestId(requestId, message);
			}

			return;
		}

		final Response response = new Response(request, message, type);
		// The request is signalled before the response goes downstream, so a waiting caller may
		// resume before later filters run.
		request.signal(response);
		nextFilter.messageReceived(session, response);
	}

	@Override
	protected Object doFilterWrite(final IoFilter.NextFilter nextFilter, final IoSession session, final WriteRequest writeRequest) throws Exception {
		final Object message = writeRequest.getMessage();

		// Writes that are not Requests are left unchanged by returning null.
		if (!(message instanceof Request)) {
			return null;
		}

		final Request request = (Request) message;

		// Map
		final Map<Object, Request> requestStore = getRequestStore(session);
		Object oldValue = null;
		final Object requestId = request.getId();

		// Check and insert happen under one lock, so two writes with the same ID cannot both
		// register. The duplicate throws after the lock is released, and the first request stays
		// stored.
		synchronized (requestStore) {
			oldValue = requestStore.get(requestId);

			if (oldValue == null) {
				requestStore.put(requestId, request);
			}
		}

		if (oldValue != null) {
			throw new IllegalStateException("Duplicate request ID: " + request.getId());
		}

		// HeartBeat
		this.monitor.add(request);
		// Only the request's message continues to the encoder; the Request itself stays in the
		// store.
		return request.getMessage();
	}

	@Override
	public final void sessionClosed(final IoFilter.NextFilter nextFilter, final IoSession session) throws Exception {
		final ArrayMap<Object, Request> requestStore = getRequestStore(session);

		// Each pending request gets a close response while the store is locked, then the store is
		// emptied so nothing is signalled twice.
		synchronized (requestStore) {
			final int length = requestStore.size();

			for (int i = 0; i < length; ++i) {
				final Request request = requestStore.getValueByIndex(i);
				request.signal(Response.createSessionCloseResponse(request));
			}

			requestStore.clear();
		}

		nextFilter.sessionClosed(session);
	}

	private final ArrayMap<Object, Request> getRequestStore(final IoSession session) {
		return ExtendDelegator.getTypedAttribute(session, REQUEST_STORE, ArrayMap.class);
	}

	protected void destroyRequestStore(final Map<Object, Request> requestStore) {
		// DO NOTHING
	}

	/**
	 * レスポンス内容解析クラス(必須)。
	 */
	@MemberField(elementName = "response-inspector", nullable = false)
	private ResponseInspector responseInspector = null;
}
