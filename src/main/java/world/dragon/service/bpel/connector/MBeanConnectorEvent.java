package world.dragon.service.bpel.connector;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

/**
 * Event broadcast for MBean connector changes; each event carries one of the TYPE_ constants below
 * as its type.
 */
public final class MBeanConnectorEvent extends BroadcastEvent {

	private static final long serialVersionUID = -186044967503501211L;

	// 용도 : JMXConnector 인스턴스를 공지한다.
	public static final int TYPE_JMX_CONNECTOR_INSTANCE = 1;

	// 용도 : JMXConnector가 무효화된다.
	public static final int TYPE_JMX_CONNECTOR_INVALID = 2;

	// 용도 : JMX로 접속을 성공한다.
	public static final int TYPE_JMX_CONNECTOR_CONNECT_SUCCESS = 3;

	// 용도 : JMX 접속의 연결이 해제된다.
	public static final int TYPE_JMX_CONNECTOR_DISCONNECT = 4;

	// 용도 : JMX 접속 실패를 확인한다.
	public static final int TYPE_JMX_CONNECTOR_CONNECT_ERROR = 5;

	// 용도 : JMX 접속의 이벤트 리스너가 가동된다.
	public static final int TYPE_JMX_CONNECTOR_EVENT_NOTIFICATION_START = 6;

	// 용도 : JMX 접속의 이벤트 리스너가 이미 가동 중인 것이 확인된다.
	public static final int TYPE_JMX_CONNECTOR_EVENT_NOTIFICATION_ALREADY_START = 7;

	// 용도 : JMX 접속의 이벤트 리스너가 종료된다.
	public static final int TYPE_JMX_CONNECTOR_EVENT_NOTIFICATION_STOP = 8;

	// 용도 : MBean 서비스의 재설정을 요청한다.
	public static final int TYPE_JMX_CONNECTOR_REQUEST_RELOAD_SERVICE = 9;

	// 용도 : MBean 서비스의 상태 변경을 전달한다.
	public static final int TYPE_JMX_CONNECTOR_NOTIFY_SERVICE_STATUS_CHANGED = 10;

	/**
	 * Built from this class with the "TYPE_" prefix, and getEventName looks names up here, so new
	 * event types should keep that prefix and a distinct value.
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(MBeanConnectorEvent.class,
			"TYPE_");

	public MBeanConnectorEvent() {
	}

	private MBeanConnectorEvent(int type) {
		super(type);
	}

	@Override
	public String getEventName() {
		return CONSTANT_MAP.getConstantName(getType());
	}

	/**
	 * Asks the broker whether it accepts this event class, so callers can check before building an
	 * event.
	 */
	public static final boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(MBeanConnectorEvent.class);
	}

	public static final void fire(int type) {
		MBeanConnectorEvent event = new MBeanConnectorEvent(type);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public static final String KEY_CONNECTOR_INSTANCE = "KEY_CONNECTOR_INSTANCE";
	public static final String KEY_CONNECT_RESULT_MESSAGSE = "KEY_CONNECT_RESULT_MESSAGSE";
	public static final String KEY_CONNECT_ERROR = "KEY_CONNECT_ERROR";

	/**
	 * All three attributes are always set, even when null. Listeners read them by these KEY_
	 * values, so keep the key strings as they are.
	 */
	public static final void fireJMXConnector(int type, MBeanConnector connector, String message, Throwable thw) {
		MBeanConnectorEvent event = new MBeanConnectorEvent(type);
		event.setAttribute(KEY_CONNECTOR_INSTANCE, connector);
		event.setAttribute(KEY_CONNECT_RESULT_MESSAGSE, message);
		event.setAttribute(KEY_CONNECT_ERROR, thw);

		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public abstract static class Listener extends BroadcastEventListenerAdapter<MBeanConnectorEvent> {
		protected Listener() {
			this(false);
		}

		/**
		 * The auto flag goes straight to the adapter; the no-argument constructor passes false.
		 */
		protected Listener(boolean auto) {
			super(MBeanConnectorEvent.class, auto);
		}
	}

}
