/*
 * Broadcast event for MINA session activity, carrying the session and, when given, a message and a
 * cause as attributes. Static helpers map each session callback to a numeric code, build the
 * event, attach the non-null values and hand it to the shared broker. getEventName turns a code
 * back into a name through MAP.
 */
package world.dragon.net.nio;

import java.net.SocketAddress;

import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;

public final class NIONetworkEvent extends BroadcastEvent implements
		IoServiceConstant {

	private static final long serialVersionUID = 4075840208476700040L;

	public static final String KEY_MESSAGE = "MESSAGE";

	public static final String KEY_STACK = "STACK";

	/**
	 * The session key is private, so listeners read the session through getSession.
	 */
	private static final String KEY_SESSION = "KEY_SESSION";

	public static final boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(
				NIONetworkEvent.class);
	}

	public static final String getEventName(int caseValue) {
		return MAP.getConstantName(caseValue);
	}

	@Override
	public String getEventName() {
		return getEventName(this.getType());
	}

	/**
	 * Codes: 5 created, 9 opened, 4 closed, 11 ping, 12 pong; they match those that
	 * IoHandlerExtAdapter uses for the same callbacks.
	 */
	public static final void sessionCreated(IoSession session) {
		fireTypedEvent(5, session);
	}

	public static void sessionOpened(IoSession session) {
		fireTypedEvent(9, session);
	}

	public static void sessionClosed(IoSession session) {
		fireTypedEvent(4, session);
	}

	public static void sessionReceivePing(IoSession session) {
		fireTypedEvent(11, session);
	}

	public static void sessionReceivePong(IoSession session) {
		fireTypedEvent(12, session);
	}

	public static void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		fireTypedEvent(ExtendDelegator.getCode(status), session);
	}

	public static void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		fireTypedEvent(1, session, null, cause);
	}

	public static void messageReceived(IoSession session, Object message)
			throws Exception {
		fireTypedEvent(2, session, message, null);
	}

	public static void messageSent(IoSession session, Object message)
			throws Exception {
		fireTypedEvent(3, session, message, null);
	}

	/**
	 * There is no session for a failed creation, so code 10 stores a null session and carries the
	 * socket address in the message attribute.
	 */
	public static final void createSessionError(SocketAddress address,
			final Throwable thw) {
		fireTypedEvent(10, null, address, thw);
	}

	private static final void fireTypedEvent(int type, IoSession session) {
		fireTypedEvent(type, session, null, null);
	}

	public static final void fireTypedEvent(int type, IoSession session,
			Object message) {
		fireTypedEvent(type, session, message, null);
	}

	/**
	 * The session is always stored, even when null; the message and cause are attached only when
	 * non-null.
	 */
	public static final void fireTypedEvent(int type, IoSession session,
			Object message, Throwable cause) {
		NIONetworkEvent event = new NIONetworkEvent(type, session);
		assignMessage(event, message);
		assignStack(event, cause);
		fire(event);
	}

	private static final void assignMessage(NIONetworkEvent event,
			Object message) {
		if (null == message)
			return;
		event.setAttribute(NIONetworkEvent.KEY_MESSAGE, message);
	}

	private static final void assignStack(NIONetworkEvent event, Throwable cause) {
		if (null == cause)
			return;
		event.setAttribute(NIONetworkEvent.KEY_STACK, cause);
	}

	private static final void fire(NIONetworkEvent event) {
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public NIONetworkEvent() {
		super();
	}

	private NIONetworkEvent(int type, final IoSession session) {
		super(type);
		this.setAttribute(KEY_SESSION, session);
	}

	/**
	 * Reads the stored session through the base class's typed attribute lookup.
	 */
	public final IoSession getSession() {
		return getTypedAttribute(KEY_SESSION, IoSession.class);
	}

	/**
	 * Listener base bound to NIONetworkEvent; the no-argument form passes false as the auto flag.
	 */
	public static abstract class Listener extends
			BroadcastEventListenerAdapter<NIONetworkEvent> {

		protected Listener() {
			this(false);
		}

		protected Listener(final boolean auto) {
			super(NIONetworkEvent.class, auto);
		}

	}

}
