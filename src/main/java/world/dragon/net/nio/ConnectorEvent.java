/*
 * Defines a broadcast event for connector start and stop, connection outcomes, idle changes,
 * communication phases and channel registration. Static helpers build an event of a given type,
 * attach the relevant attributes, and hand it to the shared BroadcastEventBroker. Listeners
 * subclass Listener, and a numeric type is turned back into a name through CONSTANT_MAP.
 */
package world.dragon.net.nio;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

public final class ConnectorEvent extends BroadcastEvent {

	private static final long serialVersionUID = 1361770570837182879L;

	// connector status
	public static final int TYPE_CONNECTOR_START = 1;
	/**
	 * Each code is the previous one plus one, so the codes run from 1 to 13 in declaration order;
	 * inserting a constant shifts every later value.
	 */
	public static final int TYPE_CONNECTOR_STOP = TYPE_CONNECTOR_START + 1;

	// connection status
	public static final int TYPE_CONNECTION_SUCCESS = TYPE_CONNECTOR_STOP + 1;
	public static final int TYPE_CONNECTION_ERROR = TYPE_CONNECTION_SUCCESS + 1;
	public static final int TYPE_CONNECTION_DISCONNECT = TYPE_CONNECTION_ERROR + 1;

	public static final int TYPE_FOUND_ON_TR_IDLE = TYPE_CONNECTION_DISCONNECT + 1;
	public static final int TYPE_FOUND_OFF_TR_IDLE = TYPE_FOUND_ON_TR_IDLE + 1;

	// communication status
	public static final int TYPE_COMMUNICATION_START = TYPE_FOUND_OFF_TR_IDLE + 1;
	public static final int TYPE_COMMUNICATION_ERROR = TYPE_COMMUNICATION_START + 1;
	public static final int TYPE_COMMUNICATION_END = TYPE_COMMUNICATION_ERROR + 1;

	public static final int TYPE_CHANNEL_REGIST = TYPE_COMMUNICATION_END + 1;
	public static final int TYPE_CHANNEL_UNREGIST = TYPE_CHANNEL_REGIST + 1;
	public static final int TYPE_CHANNEL_RESET = TYPE_CHANNEL_UNREGIST + 1;

	/**
	 * Built from this class with the prefix TYPE_, and consulted by getEventName to turn a numeric
	 * type into its name.
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(
			ConnectorEvent.class, "TYPE_");

	/**
	 * Attribute keys under which the fire helpers store the address, port, channel description and
	 * error.
	 */
	public static final String KEY_CONNECT_IP = "KEY_CONNECT_IP";
	public static final String KEY_CONNECT_PORT = "KEY_CONNECT_PORT";
	public static final String KEY_CHANNEL_DESCRIPTION = "KEY_CHANNEL_DESCRIPTION";
	public static final String KEY_CONNECT_ERROR = "KEY_CONNECT_ERROR";

	/**
	 * Reports whether the shared broker accepts ConnectorEvent at all.
	 */
	public static final boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(
				ConnectorEvent.class);
	}

	public static final String getEventName(final int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	@Override
	public String getEventName() {
		return getEventName(this.getType());
	}

	/**
	 * A null throwable gives a success event and a non-null one gives an error event; ip and port
	 * are set in both cases, and the throwable is stored only for the error.
	 */
	public static final void fireConnectResult(final String ip, final int port,
			final Throwable thw) {
		final ConnectorEvent event = new ConnectorEvent(
				null == thw ? ConnectorEvent.TYPE_CONNECTION_SUCCESS
						: ConnectorEvent.TYPE_CONNECTION_ERROR);
		event.setAttribute(KEY_CONNECT_IP, ip);
		event.setAttribute(KEY_CONNECT_PORT, port);
		if (null != thw)
			event.setAttribute(KEY_CONNECT_ERROR, thw);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public static final void fireConnectorEvent(final int type) {
		fireConnectorEvent(type, null);
	}

	/**
	 * The error attribute is set only when a throwable is given.
	 */
	public static final void fireConnectorEvent(final int type,
			final Throwable thw) {
		final ConnectorEvent event = new ConnectorEvent(type);
		if (null != thw)
			event.setAttribute(KEY_CONNECT_ERROR, thw);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * Broadcasts an event of the given type with no attributes, like fireConnectorEvent(type).
	 */
	public static final void fire(final int type) {
		final ConnectorEvent event = new ConnectorEvent(type);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	/**
	 * Stores desc under KEY_CHANNEL_DESCRIPTION without checking it for null.
	 */
	public static final void fireSessionEvent(final int type, final String desc) {
		final ConnectorEvent event = new ConnectorEvent(type);
		event.setAttribute(KEY_CHANNEL_DESCRIPTION, desc);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public ConnectorEvent() {
		super();
	}

	/**
	 * Typed events come only from the static helpers, which use this constructor.
	 */
	private ConnectorEvent(final int type) {
		super(type);
	}

	/**
	 * Listener base bound to ConnectorEvent; the no-argument form passes false as the auto flag.
	 */
	public static abstract class Listener extends
			BroadcastEventListenerAdapter<ConnectorEvent> {

		protected Listener() {
			this(false);
		}

		protected Listener(final boolean auto) {
			super(ConnectorEvent.class, auto);
		}

	}

}
