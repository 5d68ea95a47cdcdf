/*
 * Broadcast event for thread life cycle (start, end, terminate) and registration state
 * (registered, running, removed), each identified by a THREAD_ constant. Each fire method builds
 * the event with the attributes its type carries and broadcasts it straight away, without first
 * asking the broker. isAvailable exposes that check, so callers can skip gathering data when
 * nothing listens. Listener is the base for handlers bound to this event class.
 */
package world.dragon.lang;

import java.lang.management.ThreadInfo;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.SequenceMap;

public final class ThreadFactoryEvent extends BroadcastEvent
{
    private static final long serialVersionUID = -7404213731517419403L;

    /* quick access */
    public final static Class CLAZZ = ThreadFactoryEvent.class;

    /* constant */
    /* thread life-cycle event */
    public final static int THREAD_START = 0x01;
    public final static int THREAD_END = 0x02;
    public final static int THREAD_TERMINATE = 0x03;
    /* thread register state event */
    public final static int THREAD_REGISTERED = 0x04;
    public final static int THREAD_RUNNING = 0x05;
    public final static int THREAD_REMOVED = 0x06;

    /**
     * Maps each THREAD_ constant value to its field name for getEventName.
     */
    public final static ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(ThreadFactoryEvent.class, "THREAD_");

    /* event key */
    public final static String KEY_THREAD = "KEY_THREAD"; // Thread
    public final static String KEY_THREAD_ID = "KEY_THREAD_ID"; // Long
    public final static String KEY_THREAD_INFO = "KEY_THREAD_INFO"; // ThreadInfo
    public final static String KEY_THREAD_ATTR_MAP = "KEY_THREAD_ATTR_MAP"; // SequenceMap
    /**
     * No method in this class sets this key.
     */
    public final static String KEY_THREAD_ATTR = "KEY_THREAD_ATTR";

    public static final String getEventName( int caseValue )
    {
        return CONSTANT_MAP.getConstantName(caseValue);
    }

    /**
     * Returns true when the broker reports that this event class is accepted.
     */
    public static final boolean isAvailable()
    {
        return BroadcastEventBroker.getInstance().isAcceptable(ThreadFactoryEvent.class);
    }

    /* event fire i/f */
    public static final void fireThreadStart(Thread thread)
    {
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_START);
        setThread(event, thread);
        BroadcastEventBroker.getInstance().broadcast(event);
    }

    public final static void fireThreadFinish(Thread thread)
    {
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_END);
        setThread(event, thread);
        BroadcastEventBroker.getInstance().broadcast(event);
    }

    /**
     * A terminated thread is described by a ThreadInfo snapshot rather than a Thread, so the id is
     * read from the snapshot and the snapshot itself is stored too.
     */
    public final static void fireThreadTerminated(ThreadInfo threadInfo)
    {
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_TERMINATE);
        setThreadInfo(event, threadInfo);
        BroadcastEventBroker.getInstance().broadcast(event);
    }

    /**
     * Carries only KEY_THREAD_ID.
     */
    public final static void fireThreadRegistered(Long threadId)
    {
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_REGISTERED);
        setThreadInfo(event, threadId);
        BroadcastEventBroker.getInstance().broadcast(event);
    }

    /**
     * Carries the thread id and the given attribute map; removed events carry the same pair.
     */
    public final static void fireThreadRunning(Long threadId, SequenceMap<String, Object> attrs)
    {
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_RUNNING);
        setThreadInfo(event, threadId);
        setThreadAttributeMap(event, attrs);
        BroadcastEventBroker.getInstance().broadcast(event);
    }

    public final static void fireThreadRemoved(Long threadId, SequenceMap<String, Object> attrs)
    {
        ThreadFactoryEvent event = new ThreadFactoryEvent(THREAD_REMOVED);
        setThreadInfo(event, threadId);
        setThreadAttributeMap(event, attrs);
        BroadcastEventBroker.getInstance().broadcast(event);
    }

    /**
     * getThreadId returns a primitive long that is autoboxed to Long, so KEY_THREAD_ID holds a
     * Long for every event type.
     */
    private final static void setThreadInfo(ThreadFactoryEvent event, ThreadInfo threadInfo)
    {
        event.setAttribute(KEY_THREAD_ID, threadInfo.getThreadId());
        event.setAttribute(KEY_THREAD_INFO, threadInfo);
    }

    private final static void setThreadInfo(ThreadFactoryEvent event, Long threadId)
    {
        event.setAttribute(KEY_THREAD_ID, threadId);
    }

    private final static void setThreadAttributeMap(ThreadFactoryEvent event, SequenceMap<String, Object> attrs)
    {
        event.setAttribute(KEY_THREAD_ATTR_MAP, attrs);
    }

    /**
     * Start and end events carry both the Thread and its id.
     */
    private final static void setThread(ThreadFactoryEvent event, Thread thread)
    {
        event.setAttribute(KEY_THREAD, thread);
        event.setAttribute(KEY_THREAD_ID, thread.getId());
    }

    /* constructor */
    private ThreadFactoryEvent(int type)
    {
        super(type);
    }

    protected Class<? extends BroadcastEvent> getEventClassType()
    {
        return CLAZZ;
    }

    /* inherit for event name */
    public String getEventName()
    {
        return getEventName(getType());
    }

    /**
     * Base class for handlers of these events; the no-argument constructor passes auto = false to
     * the adapter.
     */
    public abstract static class Listener extends BroadcastEventListenerAdapter<ThreadFactoryEvent>
    {
        protected Listener()
        {
            this(false);
        }

        protected Listener(boolean auto)
        {
            super(ThreadFactoryEvent.class, auto);
        }
    }
}
