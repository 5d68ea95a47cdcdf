/*
 * Broadcast event for request/response trouble: timed-out requests, requests ended by a session
 * close, late responses arriving after termination, and responses whose ID matches no pending
 * request. Each static fire method returns at once when the broker does not accept this event
 * class. Otherwise it builds an event of the matching type, stores the request, response or ID as
 * attributes, and broadcasts it. Event names are resolved from the TYPE_ constants through the
 * constants map.
 */
package world.dragon.net.nio.reqres;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

public final class NIOReqResEvent extends BroadcastEvent {
	private static final long serialVersionUID = -8179311485294583071L;

	public static final int TYPE_TIMEOUT_RESPONSE_RECEIVED = 1;
	public static final int TYPE_REQUEST_TIMEOUT = 2;
	public static final int TYPE_REQUEST_SESSION_CLOSED = 3;
	public static final int TYPE_MISSING_REQUEST_ID = 4;

	/**
	 * Maps each TYPE_ value to its constant name for getEventName.
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(NIOReqResEvent.class, "TYPE_");

	public static final String KEY_REQUEST = "KEY_REQUEST";
	public static final String KEY_REPONSE = "KEY_REPONSE";
	public static final String KEY_REQUEST_ID = "KEY_REQUEST_ID";
	public static final String KEY_MISSING_REQUEST_ID_OBJECT = "KEY_MISSING_REQUEST_ID_OBJECTS";

	/**
	 * Checked first by every fire method, so no event is built when no one accepts this class.
	 */
	public static final boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(NIOReqResEvent.class);
	}

	/**
	 * イベント名を返します。
	 * 
	 * @param type
	 *            イベントタイプ番号
	 * @return イベント名
	 */
	public static final String getEventName(final int type) {
		return CONSTANT_MAP.getConstantName(type);
	}

	/**
	 * イベント名を返します。
	 * 
	 * @return イベント名
	 */
	@Override
	public String getEventName() {
		return getEventName(getType());
	}

	public static final void fireTimeoutResponseReceived(final Response response) {
		if (!isAvailable()) {
			return;
		}

		final NIOReqResEvent event = new NIOReqResEvent(TYPE_TIMEOUT_RESPONSE_RECEIVED);
		setResponse(event, response);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public static final void fireTimeoutForRequest(final Request request) {
		if (!isAvailable()) {
			return;
		}

		final NIOReqResEvent event = new NIOReqResEvent(TYPE_REQUEST_TIMEOUT);
		setRequest(event, request);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public static final void fireSessionCloseForRequest(final Request request) {
		if (!isAvailable()) {
			return;
		}

		final NIOReqResEvent event = new NIOReqResEvent(TYPE_REQUEST_SESSION_CLOSED);
		setRequest(event, request);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * The ID and the unmatched message are stored separately because there is no Request to
	 * attach.
	 */
	public static final void fireMissingRequestId(final Object requestId, final Object message) {
		if (!isAvailable()) {
			return;
		}

		final NIOReqResEvent event = new NIOReqResEvent(TYPE_MISSING_REQUEST_ID);

		event.setAttribute(KEY_REQUEST_ID, requestId);
		event.setAttribute(KEY_MISSING_REQUEST_ID_OBJECT, message);

		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * Stores the response and also the request it answers, so listeners see both under KEY_REPONSE
	 * and KEY_REQUEST.
	 */
	private static final void setResponse(final NIOReqResEvent event, final Response resposne) {
		event.setAttribute(KEY_REPONSE, resposne);
		setRequest(event, resposne.getRequest());
	}

	private static final void setRequest(final NIOReqResEvent event, final Request request) {
		event.setAttribute(KEY_REQUEST, request);
	}

	public NIOReqResEvent() {
	}

	public NIOReqResEvent(final int type) {
		super(type);
	}

	/**
	 * Listener base bound to this event class. The default constructor passes false as the auto
	 * flag.
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<NIOReqResEvent> {
		protected Listener() {
			this(false);
		}

		protected Listener(final boolean auto) {
			super(NIOReqResEvent.class, auto);
		}
	}
}
