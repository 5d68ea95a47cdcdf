/*
 * Defines the broadcast event that ControledThread sends at each lifecycle step, carrying the
 * thread and an optional argument as attributes. fire builds the event, attaches both, and hands
 * it to the BroadcastEventBroker singleton, while Listener subclasses register for this event
 * type. The EVENT_ constants double as a name table through CONSTANT_MAP, which getEventName
 * reads.
 */
package world.dragon.util;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;

/**
 * thread에 대한 다음의 생명주기에 대해서 toggle할 수 있으며 각 상태 변화에 대한 event를 발생하도록 한다.<br>
 * <br>
 * 상태에 대한 event는 해당 생명주기가 start이전인지 stop이전인지 상태를 판단하며 이에 따라 event값이 달라진다.<br>
 */
public final class ControledThreadEvent extends BroadcastEvent
{
	private static final long serialVersionUID = -7142134108014841943L;

    // public thread절차에 대한 event value.
	public static final int EVENT_START = 10;
	/**
	 * Codes 11 to 13 are start failures that ControledThread broadcasts only when built with error
	 * broadcasting on; its static listener turns each into a filtered message naming the thread.
	 */
	public static final int EVENT_FAIL_START_CLOSING = 11;
	public static final int EVENT_FAIL_START_ALREADY_START = 12;
	public static final int EVENT_FAIL_START_ALREADY_ALIVE = 13;
	public static final int EVENT_START_COMPLETE = 19;

	public static final int EVENT_STOP = 20;
	public static final int EVENT_FAIL_STOP_ALREADY_STOP = 21;
	public static final int EVENT_FAIL_STOP_WAIT_FAIL = 22;
	public static final int EVENT_STOP_COMPLETE = 29;

	// stop()이후 스레드가 종료됨에 대한 event value.
	public static final int EVENT_CLOSE = 30;

	// initialize()/prepare()/execute()/finish()에 대한 event value.
	public static final int EVENT_THREAD_EXIT = 99;

	public static final int EVENT_EXECUTE = 100;
	public static final int EVENT_EXECUTE_PREPARE = 110;
	public static final int EVENT_EXECUTE_START = 120;
	public static final int EVENT_EXECUTE_SUCCESS = 190;
	public static final int EVENT_FINISH_ERROR = 198;
	public static final int EVENT_EXECUTE_ERROR = 199;
	
	/**
	 * Built by reflection from this class's public static final integer fields whose names start
	 * with EVENT_, keyed by the name without the prefix, so EVENT_START becomes "START" with value
	 * 10 and getConstantName(10) returns "START".
	 */
	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(ControledThreadEvent.class, "EVENT_");

	public static final String KEY_THREAD = "KEY_THREAD";
	public static final String KEY_ARGUMENT = "KEY_ARGUMENT";

	public static final boolean isAvailable(){return BroadcastEventBroker.getInstance().isAcceptable(ControledThreadEvent.class);}

	/**
	 * A value with no matching constant yields "unknown:" plus the number, so 42 gives
	 * "unknown:42".
	 */
	public static final String getEventName(int caseValue){return CONSTANT_MAP.getConstantName(caseValue);}
	public String getEventName(){return getEventName(getType());}

	public static final void fire(int type, ControledThread thread, Object arg)
	{
		final ControledThreadEvent event = new ControledThreadEvent(type);
		assignControledThread(event, thread);
		assignOtherParam(event, arg);
		BroadcastEventBroker.getInstance().broadcast(event);
	}

	public static abstract class Listener extends BroadcastEventListenerAdapter<ControledThreadEvent>
	{
		protected Listener(){this(false);}
		protected Listener(boolean auto){super(ControledThreadEvent.class, auto);}
	}

	public ControledThreadEvent(){}

	private ControledThreadEvent(int type){ super(type); }

	private static final void assignControledThread(ControledThreadEvent event, ControledThread thread)
	{
		event.setAttribute(KEY_THREAD, thread);
	}
	
	private static final void assignOtherParam(ControledThreadEvent event, Object arg)
	{
		event.setAttribute(KEY_ARGUMENT, arg);
	}
}
// end of ControledThreadEvent class
