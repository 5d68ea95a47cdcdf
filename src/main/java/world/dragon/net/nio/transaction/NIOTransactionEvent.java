/*
 * Broadcasts events about request and response pairing: late responses, request timeouts, closed
 * or failing sessions, and unknown or duplicate transaction keys. Each static fire method first
 * asks the shared broker whether this event class is accepted. Only then does it build an event of
 * the matching type, fill its attributes from the request, response or raw key and message, and
 * broadcast it. Listeners receive these events by subclassing the nested Listener.
 */
package world.dragon.net.nio.transaction;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

public final class NIOTransactionEvent extends BroadcastEvent {

	private static final long serialVersionUID = -8179311485294583071L;

	public final static int TYPE_TIMEOUT_RESPONSE_RECEIVED = 1; /* 許容時間超過後の応答検知. not error */
	public final static int TYPE_REQUEST_TIMEOUT = 2; /* request error */
	public final static int TYPE_REQUEST_SESSION_CLOSED = 3; /* request error */
	public final static int TYPE_MISSING_REQUEST_ID = 4; /* response error */
	public final static int TYPE_DUPLICATE_REQUEST_ID = 5;
	public final static int TYPE_RAIS_ERROR = 6;

	/**
	 * Resolves a type code back to its constant name; both forms of getEventName go through it.
	 */
	public final static ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(
		NIOTransactionEvent.class, "TYPE_");

	/**
	 * Every fire method checks this first, so no event object is built when the broker would not
	 * accept NIOTransactionEvent.
	 */
	public static final boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(NIOTransactionEvent.class);
	}

	public static final String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	/**
	 * Attribute keys under which the fire methods store the session, request, response, raw key,
	 * raw message and thrown error; listeners must read them by these exact strings.
	 */
	public final static String KEY_SESSION = "KEY_SESSION";
	public final static String KEY_REQUEST = "KEY_REQUEST";
	public final static String KEY_REPONSE = "KEY_REPONSE";
	public final static String KEY_REQUEST_ID = "KEY_REQUEST_ID";
	public final static String KEY_REQUEST_OBJECT = "KEY_REQUEST_OBJECT";
	public final static String KEY_RAISED_STACK = "KEY_RAISED_STACK";

	@Override
	public String getEventName() {
		return getEventName(getType());
	}

	/**
	 * Sent when a response arrives for a request already marked timed out; the event carries the
	 * response, its request and that request's session.
	 */
	public static final void fireTimeoutResponseReceived(TransactionResponse response) {
		if (!isAvailable())
			return;

		NIOTransactionEvent event = new NIOTransactionEvent(TYPE_TIMEOUT_RESPONSE_RECEIVED);
		setResponse(event, response);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public static final void fireTimeoutForRequest(TransactionRequest request) {
		if (!isAvailable())
			return;

		NIOTransactionEvent event = new NIOTransactionEvent(TYPE_REQUEST_TIMEOUT);
		setRequest(event, request);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public static final void fireSessionCloseForRequest(TransactionRequest request) {
		if (!isAvailable())
			return;

		NIOTransactionEvent event = new NIOTransactionEvent(TYPE_REQUEST_SESSION_CLOSED);
		setRequest(event, request);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * Duplicate and missing key events carry only the raw key and message, because no request
	 * object is matched at that point.
	 */
	public static final void fireDuplicateRequestId(Object requestId, Object message) {
		if (!isAvailable())
			return;

		NIOTransactionEvent event = new NIOTransactionEvent(TYPE_DUPLICATE_REQUEST_ID);
		event.setAttribute(KEY_REQUEST_ID, requestId);
		event.setAttribute(KEY_REQUEST_OBJECT, message);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public static final void fireMissingRequestId(Object requestId, Object message) {
		if (!isAvailable())
			return;

		NIOTransactionEvent event = new NIOTransactionEvent(TYPE_MISSING_REQUEST_ID);
		event.setAttribute(KEY_REQUEST_ID, requestId);
		event.setAttribute(KEY_REQUEST_OBJECT, message);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public static final void fireSessionRaiseError(TransactionRequest request, Throwable thw) {
		if (!isAvailable())
			return;

		NIOTransactionEvent event = new NIOTransactionEvent(TYPE_RAIS_ERROR);
		setRequest(event, request);
		// A null throwable leaves KEY_RAISED_STACK unset instead of storing null.
		if (thw != null)
			event.setAttribute(KEY_RAISED_STACK, thw);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * The response must already be linked to its request, since the request and its session are
	 * copied from it; the filter sets that link before signalling.
	 */
	private static final void setResponse(NIOTransactionEvent event, TransactionResponse response) {
		event.setAttribute(KEY_REPONSE, response);
		setRequest(event, response.getRequest());
	}

	private static final void setRequest(NIOTransactionEvent event, TransactionRequest request) {
		event.setAttribute(KEY_REQUEST, request);
		event.setAttribute(KEY_SESSION, request.session);
	}

	public NIOTransactionEvent() {
	}

	public NIOTransactionEvent(int type) {
		super(type);
	}

	/**
	 * Base for listeners of these events; the no-argument form passes false as the auto flag to
	 * the adapter.
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<NIOTransactionEvent> {

		protected Listener() {
			this(false);
		}

		protected Listener(boolean auto) {
			super(NIOTransactionEvent.class, auto);
		}

	}

}
