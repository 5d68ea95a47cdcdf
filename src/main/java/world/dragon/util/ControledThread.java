package world.dragon.util;

import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListener;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.Reflector;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadFactory;
import world.dragon.logging.CommonLogGW;

/**
 * thread에 대한 다음의 생명주기에 대해서 toggle할 수 있으며 각 상태 변화에 대한 event를 발생하도록 한다.<br>
 * ㆍinitable: 작업thread 시작시 처리할 초기화로직 위임<br>
 * ㆍstartable: start()시 처리 로직 위임<br>
 * ㆍexecutable: 작업thread의 주요 업무 로직이 수행되는 시점으로, 주요작업에 대한 로직을 별도의 메소드로 위임처리를 권고한다.<br>
 * ㆍstopable: stop()시 처리 로직 위임<br>
 * 상태에 대한 event는 해당 생명주기가 start이전인지 stop이전인지 상태를 판단하며 이에 따라 event값이 달라진다.<br>
 */

public abstract class ControledThread implements Runnable
{
	/**
	 * One listener shared by all instances. It turns start-failure events into messages that carry
	 * the thread name read from KEY_THREAD.
	 */
	private final static BroadcastEventListener listener = new ControledThreadEvent.Listener()
	{
		protected void fire(ControledThreadEvent event)
		{
			final ControledThread owner = event.getTypedAttribute(ControledThreadEvent.KEY_THREAD,ControledThread.class);
			switch(event.getType())
			{
				case ControledThreadEvent.EVENT_FAIL_START_CLOSING:ExceptionGW.filterMessage(-1,ResourceContext.getBundledMessage("this.thread.is.under.closing", owner.name));
					break;
				case ControledThreadEvent.EVENT_FAIL_START_ALREADY_ALIVE:ExceptionGW.filterMessage(-1,ResourceContext.getBundledMessage("thread.is.not.null.but.alive.?", owner.name));
					break;
				case ControledThreadEvent.EVENT_FAIL_START_ALREADY_START:ExceptionGW.filterMessage(-1,ResourceContext.getBundledMessage("already.start.thread", owner.name));
					break;
				default:
					// others can't handle
			}
		}
	};

	// 스레드가 살아있는지 여부
	boolean alive = false;

	// 닫는 중 여부
	boolean closing = false;

	// 실제 구동될 스레드
	Thread thread = null;

	// 내부오류에 대한 이벤트 발송 여부
	final boolean broadcastError;

	// 스레드이름: 명시적으로 주어져야 한다.
	String name;

	// 트랜잭션 여부
	boolean transaction;

	// 데몬 스레드 여부
	boolean deamon;

	public final boolean isClosing(){ return closing; }

	static
	{
		// Registered once, when the class is initialized, before any instance can fire events.
		BroadcastEventBroker.getInstance().registMessageListener(listener);
	}

	protected ControledThread(boolean error)
	{
		// The name is null here, so setName must be called before start(); otherwise start() only
		// reports "thread.name.is.null". The default is a non-transactional daemon thread.
		this(null, false, true, error);
	}

	protected ControledThread(String name, boolean transaction, boolean deamon, boolean error)
	{
		this.name = name;
		this.transaction = transaction;
		this.deamon = deamon;
		this.broadcastError = error;
	}
	
	/**
	 * 주어진 스레드가 생존해있는지 의 여부를 반환한다.
	 * 이 값은 start()시 true가 되고 stop()시 false로 변경된다.
	 * @return boolean
	 */
	public final boolean isAlive()
	{
		return alive;
	}

	/**
	 * 해당 스레드의 이름을 반환한다.
	 * 
	 * @return String
	 */
	public final String getName()
	{
		return name;
	}

	/**
	 * 해당 스레드의 이름을 변경한다.
	 * 
	 * @param name
	 */
	public final void setName(String name)
	{
		this.name = name;
	}

	public final boolean isTransaction()
	{
		return transaction;
	}

	public final void setTransaction(boolean transaction)
	{
		this.transaction = transaction;
	}

	public final boolean isDeamon()
	{
		return deamon;
	}

	public final void setDeamon(boolean deamon)
	{
		this.deamon = deamon;
	}
	
	protected final void event(int type, Object arg)
	{
		switch(type)
		{
		case ControledThreadEvent.EVENT_FAIL_START_ALREADY_ALIVE:
		case ControledThreadEvent.EVENT_FAIL_START_CLOSING:
		case ControledThreadEvent.EVENT_FAIL_START_ALREADY_START:
			// Start-failure events are broadcast only when broadcastError is true. All other event
			// types are always broadcast.
			if(broadcastError) break;
			return;
		}
		ControledThreadEvent.fire(type, this, arg);
	}
	
	/**
	 * 주어진 시간동안 이 객체에 대해 대기한다.
	 * 
	 * @param interval
	 */
	protected void waitFor(long interval)
	{
		Reflector.delay(this, interval);
	}

	/**
	 * 대기중인 스레드를 깨우도록 notifyAll()을 호출한다.
	 */
	public void wakeup()
	{
		synchronized(this)
		{
			this.notifyAll();
		}
	}

	/**
     * 실행전 alive 변수를 고려하여 시작한다.
	 * start단계는 Thread의 start전 단계로써 마련된다.
     */
	public final void start()
	{
		if(name == null)
		{
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("thread.name.is.null"));
			return;
		}
		if(alive)
		{//이미 alive면 start()를 무시한다.
			return;
		}

		// 현재의 쓰레드가 종료중 또는 종료 전이면 wait한다. 10초 wait을 걸고 넘어간다.
		long timeLimit = System.currentTimeMillis() + 10000;
		// Waits up to 10 s for a previous run to clear thread and closing; run() wakes this wait
		// when it exits. After the limit, start() carries on and the locked checks below decide.
		while(closing || thread != null)
		{
			final long waitLimit = timeLimit - System.currentTimeMillis();
			if(waitLimit <= 0) break;
			waitFor(waitLimit);
		}

		// doStart() and EVENT_START happen before the locked checks, so doStart() runs even when
		// this start is then rejected.
		doStart();
		event(ControledThreadEvent.EVENT_START, null);

		synchronized(this)
		{
			if(closing)
			{//종료중에 시작을 시도하는 경우 명령 무시
				event(ControledThreadEvent.EVENT_FAIL_START_CLOSING, null);
				return;
			}else if(thread != null)
			{// 이미 시작중인 경우
				event(ControledThreadEvent.EVENT_FAIL_START_ALREADY_START, null);
				return;
			}else if(alive)
			{// 이미 시작된 상태이나 closing도 아니고, 스레드가 없는 상태라면 논리적 오류로 판단한다.
				event(ControledThreadEvent.EVENT_FAIL_START_ALREADY_ALIVE, null);
				return;
			}else
			{// 정상적으로 시작케이스
				// alive is set before thread.start(), so run() already sees its loop condition as
				// true.
				alive = true;
				thread = ThreadFactory.getThread(transaction, this, name);
				thread.setDaemon(deamon);
				thread.start();
			}
		}
		event(ControledThreadEvent.EVENT_START_COMPLETE, null);
	}
	
	protected abstract void doStart();
	
	/**
     * Runnable 생명주기내부에 flag변수를 조작하여 종료되도록 작업을 수행한다.
	 * stop단계는 thread의 stop전 단계로써 마련된다.
     */
	public final void stop()
	{
		// A stop() issued while closing returns at once.
		if(closing)
		{
			return;
		}
		// Clearing alive ends the run loop after the current iteration; execute() is not
		// interrupted.
		alive = false;
		event(ControledThreadEvent.EVENT_STOP,null);
		synchronized(this)
		{
			// closing is set under the lock so that a start() in progress observes it.
			closing = true;// 한번의 stop만 받아들이도록 한다.
			doStop();
			// thread의 wait상태를 깨우도록 한다.
			wakeup();
		}
		// 무조건 1회는 sleep건다.
		Reflector.delay(null, 10L);

		// 최대 10초간 Thread객체가 null이 되기를 기다린다.
		final long timeLimit = System.currentTimeMillis() + 10000;
		while(timeLimit > System.currentTimeMillis())
		{
			// Each pass re-reads thread under the lock and waits on this for the time left. run()
			// notifies after clearing thread.
			synchronized(this)
			{
				if(thread == null) break;
				final long waitLimit = timeLimit - System.currentTimeMillis();// 다시 최대대기시간계산
				if(waitLimit <= 0) break;
				// 최대 대기값에서 얻은 값만큼 대기를 직접 호출한다.
				Reflector.delay(this, waitLimit);
			}
		}

		// 정상종료상태이면 thread객체가 null이어야 한다.
		if(thread != null)
		{// 주어진 시간 내에 thread객체가 null처리 되지 않았다.
			// On timeout closing stays true. Later stop() calls return at once, and start() waits
			// 10 s and then fails with EVENT_FAIL_START_CLOSING.
			event(ControledThreadEvent.EVENT_FAIL_STOP_WAIT_FAIL, null);
		}else
		{// 문제 없이 스레드가 종료된 케이스
			closing = false;
			event(ControledThreadEvent.EVENT_STOP_COMPLETE, null);
		}
	}
	
	protected abstract void doStop();

    /**
     * alive가 true인상태를 기준으로
     * initialize();
     * while(alive)
     * {
	 *		prepare();
     *     execute();
	 *	   finish();
     * }
     * 의 메소드순서로 수행되도록 하고 각 메소드단위에 대해 실행을 경유하여 event를 발송한다.
     * 
     */
	public final void run()
	{
		event(ControledThreadEvent.EVENT_EXECUTE,null);

		initialize();
		// Errors from prepare() or execute() are logged and the loop continues. finish() runs
		// after every iteration, even a failed one.
		while(alive)
		{
			try
			{
				event(ControledThreadEvent.EVENT_EXECUTE_PREPARE,null);
				prepare();
				event(ControledThreadEvent.EVENT_EXECUTE_START,null);
				execute();
				event(ControledThreadEvent.EVENT_EXECUTE_SUCCESS,null);
			}catch(Throwable e)
			{
				event(ControledThreadEvent.EVENT_EXECUTE_ERROR,e);
				CommonLogGW.error(ResourceContext.getBundledMessage("error.during.execute", name), e);
			}finally
			{
				try
				{
					finish();
				}catch(Throwable e)
				{
					event(ControledThreadEvent.EVENT_FINISH_ERROR,e);
					CommonLogGW.error(ResourceContext.getBundledMessage("error.during.finish", name), e);
				}
			}
		}

		/*
		 * 종료상태가 되었음을 알리기 위해 Thread를 null로 셋하고,
		 * start()/stop()에서 대기중인 스레드를 위해 notifyAll()을 호출한다.
		 */
		synchronized(this)
		{
			// Clearing thread and closing under the lock, then notifying, is what releases a
			// waiting stop() or start().
			thread = null;
			closing = false;
			// thread의 wait상태를 깨우도록 한다.
			wakeup();
		}
		event(ControledThreadEvent.EVENT_THREAD_EXIT,null);
	}

	// 스레드 종료를 주어진 시간만큼 대기하고 종료여부를 반환한다.
	public final boolean waitThreadExit(long timeout)
	{
		// Waits at most once and may return early on wakeup(). The result tells whether the thread
		// had already exited.
		if(thread != null) waitFor(timeout);
		return (thread == null);
	}

	/**
	 * 작업 루프 시작 전 한 번 호출된다.
	 */
	protected void initialize(){}
	
	/**
	 * execute 수행전 호출된다.
	 */
	protected void prepare(){}

	/**
	 * execute 수행 종료후 호출된다.
	 */
	protected void finish(){}
	
	/**
	 * 본격적인 작업시 호출하는 method이다.
	 * 
	 * @throws Throwable
	 */
	protected abstract void execute() throws Throwable;
}
// end of ControledThread class
