/*
 * Broadcast event carrying one step of a log parse or analysis run: its type plus thread, time,
 * log text, progress count and error. Each argument-taking constructor fixes or checks the type
 * and fills all five attributes through the private one. What an event kind lacks is set to null,
 * or -1 for the count, and the getters read the values back.
 */
package world.dragon.service.bpel.analyze;

import world.dragon.event.BroadcastEvent;
import world.dragon.util.ClassConstantsMap;

public final class BpelLogParseEvent extends BroadcastEvent {
	private static final long serialVersionUID = 4371333182243516994L;

	/****************************/
	//CONSTANT
	/****************************/
	public final static int TYPE_LOG_PARSE_START=0;
	public final static int TYPE_FIND_LOG=1;
	public final static int TYPE_REACH_RAP_LINE=2;
	public final static int TYPE_LOG_PARSE_COMPLETE=3;
	public final static int TYPE_LOG_PARSE_RAISE_ERROR=4;
	
	public final static int TYPE_LOG_ANALYZE_START=11;
	public final static int TYPE_LOG_ANALYZE_COMPLETE=19;

	public final static int TYPE_LOG_PARSE_INFO=98;
	public final static int TYPE_LOG_PARSE_WARN=99;
	public final static int TYPE_LOG_PARSE_ERROR=100;
	
	/**
	 * Maps each int value to the name of its TYPE_ constant for getEventName.
	 */
	public final static ClassConstantsMap CONSTANT_MAP=new ClassConstantsMap(BpelLogParseEvent.class,"TYPE_");
	public final String getEventName(int caseValue){
		return CONSTANT_MAP.getConstantName(caseValue);
	}
	public String getEventName(){
		return getEventName(getType());
	}
	
	/********************************/
	//ELEMENT FOR CONSTRUCT ARGUMENT
	/********************************/
	private final static int[] BLANK_ARG_TYPES=new int[]{TYPE_LOG_PARSE_START,TYPE_LOG_PARSE_COMPLETE,TYPE_LOG_ANALYZE_START,TYPE_LOG_ANALYZE_COMPLETE};
	private final static int[] LOGGING_TYPES=new int[]{TYPE_LOG_PARSE_INFO,TYPE_LOG_PARSE_WARN,TYPE_LOG_PARSE_ERROR};
	
	/*****************/
	//ATTIRBUTE KEY
	/*****************/
	private final static String KEY_THREAD="KEY_THREAD";
	private final static String KEY_TIME="KEY_TIME";
	private final static String KEY_LOG="KEY_LOG";
	private final static String KEY_LAP="KEY_LAP";
	private final static String KEY_STACK="KEY_STACK";

	/**
	 * Unlike the other constructors, this one sets no attributes.
	 */
	public  BpelLogParseEvent(){}
	public  BpelLogParseEvent(int type){
		this(assertType(type,BLANK_ARG_TYPES),null,null,null,-1L,null);
	}
	public  BpelLogParseEvent(long rap){
		this(TYPE_REACH_RAP_LINE,null,null,null,rap,null);
	}
	public  BpelLogParseEvent(int type,String log){
		this(assertType(type,LOGGING_TYPES),null,null,log,-1L,null);
	}
	public  BpelLogParseEvent(Throwable thw){
		this(TYPE_LOG_PARSE_RAISE_ERROR,null,null,null,-1L,thw);
	}
	public  BpelLogParseEvent(String threadName,String time,String log){
		this(TYPE_FIND_LOG,threadName,time,log,-1L,null);
	}
	private BpelLogParseEvent(int type,String threadName,String time,String log,long rap,Throwable stack){
		super(type);
		setAttribute(KEY_THREAD,threadName);
		// The progress count is stored under KEY_LAP and read back by getRap; other event kinds
		// store -1.
		setAttribute(KEY_LAP,rap);
		setAttribute(KEY_LOG,log);
		setAttribute(KEY_STACK,stack);
		setAttribute(KEY_TIME,time);
	}
	protected Class<? extends BroadcastEvent> getEventClassType(){
		return BpelLogParseEvent.class;
	}
	
	
	/***************************/
	//ATTRIBUTE METHOD
	/***************************/
	public final String getThread(){
		return (String)getStringAttribute(KEY_THREAD);
	}
	public final String getTime(){
		return (String)getStringAttribute(KEY_TIME);
	}
	public final String getLog(){
		return (String)getStringAttribute(KEY_LOG);
	}
	public final long getRap(){
		// Relies on the attribute being present as a number, which every constructor but the
		// no-argument one sets.
		return getNumericAttribute(KEY_LAP).longValue();
	}
	public final Throwable getStack(){
		return getTypedAttribute(KEY_STACK,Throwable.class);
	}
}
