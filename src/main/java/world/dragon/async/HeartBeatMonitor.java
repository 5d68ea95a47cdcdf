package world.dragon.async;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import world.dragon.annotation.MemberField;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ControledThread;

/**
 * <p>주기적 동작 감시 agent class.</p>
 * <p>
 * 주기적인 감시 작업을 전담하는 agent 이다.
 * 제어 가능한 heart beating 시간을 통해 적용된 감시 object의 {@link MonitorTarget#monitor()} method에 진입시켜
 * 관리/감시, 작업 수행이 가능하다.
 * 존재 resource file의 freshness 체크 기능 및 이중화된 network의 alive check 등에 이용될 수 있다.
 * </p>
 */
public final class HeartBeatMonitor<T extends MonitorTarget>
{
	/**
	 * 감시 대상 data 정보
	 */
	final ArrayList<T> target = new ArrayList<T>();
	
	/**
	 * external export용 read-only list
	 */
	final List<? extends MonitorTarget> exportList;
	
	/**
	 * 감시 대상 추가 요청
	 */
	final ArrayList<T> addRequest = new ArrayList<T>();
	
	/**
	 * 감시 대상 제거 요청
	 */
	final ArrayList<T> removeRequest = new ArrayList<T>();
	
	/**
	 * 동기화를 위한 lock object
	 */
	final Object lock = new Object();
	
	
	/**
	 * 감시 작업을 반복 수행하는 agent thread
	 */
	final ControledThread agent = new ControledThread(true)
	{
		@Override
		protected void initialize()
		{
			ThreadAttribute.setAsyncDeamon();
		}
		
		@Override
		protected void execute() throws Throwable
		{
			HeartBeatMonitor.this.monitor();
		}
		
		@Override
		protected void doStart()
		{
		}
		
		@Override
		protected void doStop()
		{
		}
	};
	
	
	public HeartBeatMonitor()
	{
		// exportList is a read-only view of target, not a copy, so it shows later changes.
		this.exportList = Collections.unmodifiableList(this.target);
	}
	
	
	/**
	 * @param interval heart-beating 시간 주기
	 */
	public HeartBeatMonitor(long interval)
	{
		// Runs the no-arg constructor first so exportList is set up.
		this();
		
		this.heartBeatTime = interval;
	}
	
	
	public final void start()
	{
		// The name is read only here, so setName must be called before start to label the thread.
		this.agent.setName(this.name);
		this.agent.setDeamon(true);
		this.agent.setTransaction(false);
		this.agent.start();
	}
	
	public final void stop()
	{
		this.agent.stop();
	}
	
	
	/**
	 * thread name setting
	 * @param name
	 */
	public final void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * heart beat time setting
	 * 1 cycle heart beating 시간 (milliseconds 단위 설정)
	 * @param millis
	 */
	public final void setHeartBeatTime(long millis)
	{
		this.heartBeatTime = millis;
	}
	
	/**
	 * agent main method
	 */
	private final void monitor() throws Throwable
	{
		// Targets change only inside this method, on the agent thread; add and remove just queue
		// requests, so the monitoring loop below can read target without the lock.
		final long start = System.currentTimeMillis(); 
		
		List<T> lTarget = this.target;
		List<T> lAdd = this.addRequest;
		List<? extends MonitorTarget> lRemove = this.removeRequest;
		int length = -1;
		
		// Adds are applied before removes, so a target added and removed in the same cycle ends up
		// removed; removing an absent target does nothing.
		synchronized( this.lock )
		{
			//add monitoring resource
			length = lAdd.size();
			for(int i=0;i<length;i++)
			{
				T resource = lAdd.get(i);
				lTarget.add(resource);
			}
			lAdd.clear();
			
			//remove monitoring resource
			length = lRemove.size();
			for(int i=0;i<length;i++)
			{
				MonitorTarget resource = lRemove.get(i);
				lTarget.remove(resource);
			}
			lRemove.clear();
			// Wakes waitFor callers, because the target count may have changed.
			this.lock.notifyAll();
		}
		
		length = lTarget.size();
		for(int i=0;i<length;i++)
		{
			T t = lTarget.get(i);
			
			try
			{
				// Removal is queued and applied at the start of the next cycle, before any monitor
				// call, so t is not monitored again.
				if( t.monitor() ) this.remove(t);
			}
			catch(MonitorStopException mse)
			{
				CommonLogGW.info(ResourceContext.getBundledMessage(
							"monitor.stop.monitoring.resource", mse.getMessage(), String.valueOf(t)
						));
				
				this.remove(t);
			}
			catch(Throwable thw)
			{
				CommonLogGW.error(ResourceContext.getBundledMessage(
						"monitor.resource.error", String.valueOf(t)
					), thw);
			}
		}

		// Waits only for the rest of the interval; e.g. with heartBeatTime 1000 and a 300 ms pass
		// it waits 700 ms. A pass longer than the interval starts the next one at once.
		final long elapseTime = System.currentTimeMillis()-start;
		
		if( elapseTime < this.heartBeatTime )
		{
			synchronized(this.lock)
			{
				// add and remove notify this lock, so a queued request ends the wait early and the
				// next cycle begins.
				this.lock.wait(this.heartBeatTime-elapseTime);
			}
		}
	}
	
	
	/**
	 * 
	 * @param target 추가할 감시 대상
	 */
	public final void add(T target)
	{
		synchronized( this.lock )
		{
			this.addRequest.add(target);
			this.lock.notifyAll();
		}
	}
	
	
	/**
	 * 
	 * @param target 제거할 감시 대상
	 */
	public final void remove(T target)
	{
	
		synchronized( this.lock )
		{
			this.removeRequest.add(target);
			this.lock.notifyAll();
		}
	}
	
	
	/**
	 * 현재 등록된 모니터링 resource 개수
	 */
	public final int getMonitorCount()
	{
		synchronized( this.lock )
		{
			// Pending add and remove requests are not counted until the agent applies them.
			return this.target.size();
		}
	}
	
	
	/**
	 * 현재 감시 대상 리스트를 export 시킨다.
	 * @param list
	 */
	public final void exportList(List<T> list)
	{
		synchronized( this.lock )
		{
			// Copies the current targets into the caller's list; queued additions are not
			// included.
			list.addAll(this.target);
		}
	}
	
	
	/**
	 * 감시 대상 개수가 level 과 같아질 때까지 대기한다.
	 * @param level 대기할 대상 count 레벨
	 * @param timeout time out (millisec)
	 * @return true if success, false if fail
	 */
	public final boolean waitFor(int level, long timeout)
	{
		final long now = System.currentTimeMillis();
		// now+timeout would overflow for very large timeouts such as Long.MAX_VALUE, so limit is
		// capped there. A negative timeout returns false at once unless the count already matches.
		final long limit = timeout > Long.MAX_VALUE-now ? Long.MAX_VALUE : now+timeout;

		while(true)
		{
			synchronized(this.lock)
			{
				// Rechecked after every wake-up; the count must equal level exactly.
				if( level != this.target.size() )
				{
					long gab = limit-System.currentTimeMillis();
					
					if( gab > 0 )
					{
						try
						{
							this.lock.wait(gab);
						}
						catch(InterruptedException e)
						{
							// The interrupt is printed and waiting continues until the level or
							// the limit is reached; catching it clears the thread's interrupt
							// status.
							e.printStackTrace();
						}
					}
					else return false;
				}
				else return true;
			}
		}
	}
	
	
	/** agent 명칭 */
	@MemberField
	private String name = "undefined";

	/** heart beat time 주기 (milliseconds) */
	@MemberField
	private long heartBeatTime = 1000;
}
