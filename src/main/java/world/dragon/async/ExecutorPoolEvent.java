package world.dragon.async;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

/**
 <p>Executor Pool Event Object</p>
 <p>
 ExecutorPool 에서 장애 발생 또는 관리자의 주의가 필요한 로깅과 같은 이벤트를 broadcasting 하기 위해
 BroadcastEvent object type concrete class
 </p>
 */
public final class ExecutorPoolEvent extends BroadcastEvent
{
	private static final long serialVersionUID = -2012566112390114952L;

	/**
	 * CLASS TYPE
	 */
	private static final Class CLAZZ = ExecutorPoolEvent.class;
	
	/**
	 * 새로운 job 수행 thread 가 생성됨
	 */
	public static final int TYPE_NEW_THREAD_CREATE = 1;

	/**
	 * 생성할 thread 가 고갈되었음
	 */
	public static final int TYPE_JOB_THREAD_EXHAUSTED = 2;

	/**
	 * 서비스 기동 중
	 */
	public static final int TYPE_SEVICE_STARTING = 3;
	
	/**
	 * 서비스 기동 완료
	 */
	public static final int TYPE_SEVICE_STARTED = 4;
	
	/**
	 * 작업 수행 시작
	 */
	public static final int TYPE_EXECUTOR_START = 5;
	
	/**
	 * 작업 수행 종료
	 */
	public static final int TYPE_EXECUTOR_END = 6;
	
	/**
	 * 작업 수행 전
	 * Invoker dispatching 시작
	 */
	public static final int TYPE_EXECUTOR_DISPATCH_START = 7;
	
	/**
	 * 작업 수행 후
	 * Invoker dispatching 종료
	 */
	public static final int TYPE_EXECUTOR_DISPATCH_END = 8;
	
	/**
	 * TYPE_ 상수값과 상수명 mapping
	 */
	public static final ClassConstantsMap CONSTANT_MAP =
		new ClassConstantsMap(ExecutorPoolEvent.class, "TYPE_");
		
	/**
	 * key for attribute
	 */
	private static final String KEY_SERVICE = "KEY_SERVICE";
	private static final String KEY_THREAD = "KEY_THREAD";
	private static final String KEY_JOB = "KEY_JOB";
	private static final String KEY_STACK = "KEY_STACK";
	

	/**
	 * static method for call event name
	 * @param caseValue name을 lookup할 constant 값
	 * @return 해당 constant와 mapping된 변수명 string, 없을 경우 UNKNOWN 을 변수명으로
	 */
	public static final String getEventName(int caseValue) 
	{
		// Names come from CONSTANT_MAP, which only scans fields prefixed "TYPE_", so a new event
		// type gets a name only if it keeps that prefix.
		return CONSTANT_MAP.getConstantName(caseValue);		
	}
	
	
	@Override
	public String getEventName() 
	{
		return getEventName(getType());
	}

	
	/**
	 * Executor pool 로깅을 위한 event 를 발생시킨다.
	 * @param type ExecutorPoolEvent 에 정의된 상수값
	 * @param service 서비스 객체
	 */
	public static final void fire(int type, ExecutorPool service)
	{
		// Thread, job and stack are passed as null, so getThread, getJob and getStack carry no
		// value for these events.
		fire(type, service, null, null, null);
	}
	
	/**
	 * Executor pool 로깅을 위한 event 를 발생시킨다.
	 * @param type ExecutorPoolEvent 에 정의된 상수값
	 * @param service 서비스 객체
	 * @param thread 작업을 수행할 스레드
	 * @param job 현재 활성화된 작업
	 */
	public static final void fire(int type, ExecutorPool service, Thread thread, Object job)
	{
		fire(type, service, thread, job, null);
	}
	
	/**
	 * Executor pool 로깅을 위한 event 를 발생시킨다.
	 */
	public static final void fire(int type, ExecutorPool service, Thread thread, Object job, Throwable stack)
	{
		// A new event is built and broadcast on every call, even when the broker accepts none;
		// callers can test isAvailable() first to skip that work.
		BroadcastEventBroker broker = BroadcastEventBroker.getInstance();
		broker.broadcast(new ExecutorPoolEvent(type, service, thread, job, stack));
	}
	
	
	/**
	 * Asks the broker about CLAZZ, the same class getEventClassType reports, so this answer
	 * matches how broadcast events are classified.
	 */
	public static final boolean isAvailable()
	{
		return BroadcastEventBroker.getInstance().isAcceptable(CLAZZ);
	}
	
	
	/**
	 * No attributes are set here; events carrying a service, thread, job or stack are only built
	 * through fire.
	 */
	public ExecutorPoolEvent()
	{
		super();
	}
	
	
	/**
	 * Private so the attributes are set only through fire; the keys written here must match the
	 * ones the getters read.
	 */
	private ExecutorPoolEvent(int type, ExecutorPool service, Thread thread, Object job, Throwable stack)
	{
		super(type);
		
		this.setAttribute(KEY_SERVICE, service);
		this.setAttribute(KEY_THREAD, thread);
		this.setAttribute(KEY_JOB, job);
		this.setAttribute(KEY_STACK, stack);
	}


	@Override
	protected Class<? extends BroadcastEvent> getEventClassType() 
	{
		return CLAZZ;
	}
	
	
	public final ExecutorPool getService()
	{
		return (ExecutorPool) getTypedAttribute(KEY_SERVICE, ExecutorPool.class);
	}
	
	
	public final Thread getThread()
	{
		return (Thread) getTypedAttribute(KEY_THREAD, Thread.class);
	}
	
	public final Object getJob()
	{
		// The job is stored as Object, so it is returned without a type check.
		return getAttribute(KEY_JOB);
	}
	
	
	public final Throwable getStack()
	{
		return (Throwable) getTypedAttribute(KEY_STACK, Throwable.class);
	}
	
	
	/**
	 * Listener abstract class 구현을 위한 class
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<ExecutorPoolEvent>
	{
		protected Listener()
		{
			this(false);
		}
		
		/**
		 * The auto flag is passed to the adapter as given; the no-arg constructor uses false.
		 */
		protected Listener(boolean auto)
		{
			super(ExecutorPoolEvent.class, auto);
		}
	}
}
