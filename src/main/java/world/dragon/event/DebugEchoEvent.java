/*
 * Wraps a free-text debug message as a broadcast event. fire builds an instance of type
 * DEBUG_LEVEL that holds the message under KEY_MESSAGE and hands it to the shared
 * BroadcastEventBroker, and subclasses of the nested Listener receive it. isEnable asks the broker
 * first whether this event class is accepted, so a caller can skip building a costly message when
 * no one is listening.
 */
package world.dragon.event;

import world.dragon.util.ClassConstantsMap;

/**
 * <pre>
 *  程式: DebugEchoEvent.java
 *  描述: 程式除蟲輔助事件.
 * </pre>
 */
public final class DebugEchoEvent extends BroadcastEvent {

    private static final long serialVersionUID = 6221971210176286581L;
    public static final int DEBUG_LEVEL = 0;
    private static final Class clazz = DebugEchoEvent.class;

    public final static boolean isEnable() {
        return BroadcastEventBroker.getInstance().isAcceptable(clazz);
    }

    /**
     * Does not check isEnable itself, so the event is always created and passed to the broker.
     */
    public final static void fire(String message) {
        BroadcastEventBroker.getInstance().broadcast(new DebugEchoEvent(DEBUG_LEVEL, message));
    }

    public static final int EVENT_ALL = 9;
    public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(DebugEchoEvent.class,
            "EVENT_");

    private static final String KEY_MESSAGE = "KEY_MESSAGE";

    public final String getEventName(int caseValue) {
        return CONSTANT_MAP.getConstantName(caseValue);
    }

    public String getEventName() {
        return this.getEventName(getType());
    }

    public DebugEchoEvent() {
        super();
    }

    /**
     * Only fire reaches this constructor, so every event built here has type DEBUG_LEVEL.
     */
    private DebugEchoEvent(int type, String msg) {
        super(type);
        setAttribute(KEY_MESSAGE, msg);
    }

    protected Class<? extends BroadcastEvent> getEventClassType() {
        return DebugEchoEvent.class;
    }

    public final String getMessage() {
        return getStringAttribute(KEY_MESSAGE);
    }

    public final String toString() {
        return getMessage();
    }

    /**
     * 除蟲事件監聽器.
     */
    public static abstract class Listener extends BroadcastEventListenerAdapter<DebugEchoEvent> {

        protected Listener() {
            this(false);
        }

        protected Listener(boolean auto) {
            super(DebugEchoEvent.class, auto);
        }
    }
}
