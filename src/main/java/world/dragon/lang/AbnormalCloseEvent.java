/*
 * Broadcast event that reports lifecycle steps of instances identified by a string id. Each static
 * fire method builds an event from one TYPE_ code and the id, then passes it to the
 * BroadcastEventBroker singleton. CloseAdapter checks isAvailable once per instance and fires only
 * when that returned true, and AbnormalCloseEventListener consumes these events. Event names are
 * looked up from the type code through CONSTANT_MAP.
 */
package world.dragon.lang;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

/**
 * CloseAdapter 부정확한 Close 발생시 이벤트를 발생시키도록 한다. 특정작업 이전과 이후에 문제가 있으면 메시지를 작성하고
 * 로그로 남기는 방법을 사용한다.
 * 
 * @see CloseAdapter
 * @see AbnormalCloseEventListener
 */
public final class AbnormalCloseEvent extends BroadcastEvent {
	private static final long serialVersionUID = -9084003723390460371L;
	/**
	 * Codes 0 to 3 are normal steps and codes 4 to 7 report misuse; the listener logs each code
	 * from 4 to 7. CONSTANT_MAP is built from this class with the "TYPE_" prefix, and getEventName
	 * resolves codes through it, so new codes should keep that prefix.
	 */
	public static final int TYPE_INSTANCE_CREATED = 0;
	public static final int TYPE_INSTANCE_ACTIVATED = 1;
	public static final int TYPE_INSTANCE_CLOSED = 2;
	public static final int TYPE_INSTANCE_FINALIZED = 3;
	public static final int TYPE_UNCLOSE_INSTANCE_FOUND = 4;
	public static final int TYPE_CLOSE_FOR_FINALIZE_INSTANCE = 5;
	public static final int TYPE_TRY_OPEN_FOR_ALREADY_OPEN_INSTANCE = 6;
	public static final int TYPE_TRY_OPEN_FOR_FINALIZE_INSTANCE = 7;
	final public static ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(AbnormalCloseEvent.class, "TYPE_");
	/**
	 * Attribute key under which the private constructor stores the instance id and from which the
	 * listener reads it back with getStringAttribute.
	 */
	final static public String KEY_INSTANCE_ID = "INSTANCE_ID";

	/**
	 * Asks the broker whether it accepts this event class; CloseAdapter reads this once in
	 * initialize and stores the result in eventFlag.
	 */
	final static public boolean isAvailable() {
		return BroadcastEventBroker.getInstance().isAcceptable(AbnormalCloseEvent.class);
	}

	final static public void fireInstanceCreated(String instanceId) {
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_INSTANCE_CREATED, instanceId));
	}

	final static public void fireInstanceActivated(String instanceId) {
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_INSTANCE_ACTIVATED, instanceId));
	}

	final static public void fireInstanceClosed(String instanceId) {
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_INSTANCE_CLOSED, instanceId));
	}

	final static public void fireInstanceFinalized(String instanceId) {
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_INSTANCE_FINALIZED, instanceId));
	}

	final static public void fireUnclosedInstanceFound(String instanceId) {
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_UNCLOSE_INSTANCE_FOUND, instanceId));
	}

	final static public void fireTryCloseForFinalizeInstance(String instanceId) {
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_CLOSE_FOR_FINALIZE_INSTANCE, instanceId));
	}

	final static public void fireTryOpenForAlreadyOpenInstance(String instanceId) {
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_TRY_OPEN_FOR_ALREADY_OPEN_INSTANCE, instanceId));
	}

	final static public void fireTryOpenForFinalizedInstance(String instanceId) {
		BroadcastEventBroker.getInstance().broadcast(new AbnormalCloseEvent(TYPE_TRY_OPEN_FOR_FINALIZE_INSTANCE, instanceId));
	}

	/**
	 * Static name lookup for any code, for example TYPE_UNCLOSE_INSTANCE_FOUND (4); the instance
	 * getEventName passes its own getType() here.
	 */
	final static public String getEventName(int caseValue) {
		return CONSTANT_MAP.getConstantName(caseValue);
	}

	@Override
	public String getEventName() {
		return getEventName(getType());
	}

	/**
	 * Sets no instance id attribute; only the private constructor sets both the code and the id.
	 */
	public AbnormalCloseEvent() {
	}

	/**
	 * super(eventType) records the code first, then the id goes in as an attribute so listeners
	 * can read it.
	 */
	private AbnormalCloseEvent(int eventType, String instanceId) {
		super(eventType);
		setAttribute(KEY_INSTANCE_ID, instanceId);
	}

	@Override
	final protected Class<? extends BroadcastEvent> getEventClassType() {
		return AbnormalCloseEvent.class;
	}

	/**
	 * Base for listeners of this event: it binds the adapter to AbnormalCloseEvent.class, so
	 * subclasses only implement fire. The protected no-arg constructor passes false as
	 * currentThreadFlag.
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<AbnormalCloseEvent> {

		protected Listener() {
			this(false);
		}

		public Listener(boolean currentThreadFlag) {
			super(AbnormalCloseEvent.class, currentThreadFlag);
		}
	}
}
