/*
 * Thread pool that runs job objects on daemon worker threads, handing each job to an invoker
 * looked up for it. open creates the worker lists and starts minSpareThreads workers. dispatch
 * prefers an idle worker, then starts a new one while under maxThreads, and otherwise queues the
 * job. Workers rejoin the idle list between jobs and exit when spare limits or the idle timeout
 * say so; close wakes them until they have gone. _lock guards the lists, and the queue and each
 * worker's job slot have their own monitors.
 */
package world.dragon.async;

import java.util.ArrayList;

import world.dragon.annotation.MemberField;
import world.dragon.event.DebugEchoEvent;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadFactory;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.Descriptable;

/**
 * 
 * ExecutorPool.
 * configured by {@link ExecutorPool#name} and 
 * {@link ExecutorPool#maxThreads}.
 * thread name will be set like this.(thread-id)executor-name#fetch-id
 */
public final class ExecutorPool implements AsyncExecutorPool, Descriptable {
	

	private int _id;
	private final Object _lock = new Object();
	/**
	 * Workers waiting for a job; dispatch takes the most recently added one from the end.
	 */
	private ArrayList<ExecutorPool.PoolThread> _idle;	
	/**
	 * Every live worker, added before its thread starts and removed in run's finally block; close
	 * waits for this list to empty.
	 */
	private ArrayList<ExecutorPool.PoolThread> _threads;	
	/**
	 * Jobs that arrived with no idle worker and the thread limit reached, guarded by its own
	 * monitor and polled from the front.
	 */
	private final ArrayList<Object> queue=new ArrayList<Object>();
	
	@MemberField
	private String name = "no-name";
	
	@MemberField
	private long maxIdleTimeMs = 60 * 1000;
	
	@MemberField
	private int maxThreads = Integer.MAX_VALUE;
	
	@MemberField
	private int maxSpareThreads = 1;
	
	@MemberField
	private int minSpareThreads = 1;
	
	@MemberField
	private boolean transaction = false;
	
	private int threadPriority = Thread.NORM_PRIORITY;
	
	public final String getDescription() {		
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext
					.getAppendable();
			this.descript(buffer, 0);
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * Holds _lock so both counts come from one moment. With name io, 10 max, 1 spare each, 0 idle
	 * and 1 thread it appends io:max(10),spareMax(1),spareMin(1),currentIdl(0),currentThreads(1).
	 * Needs the lists that open creates.
	 */
	public final void descript(final StringBuffer buffer, final int depth) {
		synchronized (this._lock) {
			buffer.append(this.name);
			buffer.append(":max(");
			buffer.append(String.valueOf(this.maxThreads));
			buffer.append("),spareMax(");
			buffer.append(String.valueOf(this.maxSpareThreads));
			buffer.append("),spareMin(");
			buffer.append(String.valueOf(this.minSpareThreads));
			buffer.append("),currentIdl(");
			buffer.append(String.valueOf(this._idle.size()));
			buffer.append("),currentThreads(");
			buffer.append(String.valueOf(this._threads.size()));
			buffer.append(')');
		}

	}
	
	/**
	 * Adapts dispatch to Executor: the three success codes, queuing included, return normally, and
	 * any other code becomes a RuntimeException carrying the code.
	 */
	public void execute(final Runnable command) {
		final int status = this.dispatch(command);
		switch (status) {
		case DISPATCH_SUCCESS_IN_RECYCLE:
		case DISPATCH_SUCCESS_IN_NEW:
		case DISPATCH_SUCCESS_IN_QUEUE:
			return;
		case DISPATCH_FAIL_THREAD_EXHAUSTED:
		case DISPATCH_FAIL_INVALID_WORK_ITEM:
		case DISPATCH_FAIL_NOT_WORKING_POOL:
		case DISPATCH_FAIL_NULL_WORK_ITEM:
			throw new RuntimeException("dispatch fail:" + status);
		default:
			throw new RuntimeException("unknown dispatch status:" + status
					);
		}
	}

	public final void setName(final String name) {
		this.name = name;
	}

	
	int status = AsyncExecutorPool.STATUS_CREATE;
	public final int getStatus() {
		return this.status;
	}

	
	public final void setStatus(final int status) {
		this.status = status;
	}
	
	/**
	 * Null gives FAIL_NULL_WORK_ITEM and any status but OPEN gives NOT_WORKING_POOL. Otherwise,
	 * under _lock, an idle worker is reused first, then a new thread is started below maxThreads,
	 * and only then is the job queued.
	 */
	public final int dispatch(final Object job) {
		if (job == null) {
			return DISPATCH_FAIL_NULL_WORK_ITEM;
		}
		synchronized (this._lock) {
			switch (this.getStatus()) {
			case AsyncExecutorPool.STATUS_OPEN:
				final int idle = this._idle.size();
				if (idle > 0) {
					final ExecutorPool.PoolThread thread = this._idle
							.remove(idle - 1);
					thread.dispatch(job);
					return DISPATCH_SUCCESS_IN_RECYCLE;
				}
				if ((this.maxThreads > 0)		
						&& (this._threads.size() < this.maxThreads)) {
					this.newThread(job);
					return DISPATCH_SUCCESS_IN_NEW;
				}
				// A queued job is taken when some worker returns to the top of its loop, after
				// finishing a job or ending an idle wait.
				CommonLogGW.warn(
					ResourceContext.getBundledMessage(
							"cannot.allocate.executor.for",
							this.getDescription(),
							String.valueOf(job)));
				if (ExecutorPoolEvent.isAvailable()) {
					ExecutorPoolEvent.fire(
							2, this,
							null, job);
				}
				//add to pool queue.
				synchronized(queue){
					this.queue.add(job);
					this.queue.notifyAll();
				}
				break;
			default:
				return DISPATCH_FAIL_NOT_WORKING_POOL;
			}
		}
		return DISPATCH_SUCCESS_IN_QUEUE;
	}

	public final boolean isAcceptableType(final Class<?> clazz) {
		return ExecutorPoolInvoker.lookupByClass(clazz) != null;
	}

	
	public int getIdleThreads() {
		synchronized (this._lock) {
			return this._idle.size();
		}
	}

	
	public int getThreads() {
		synchronized (this._lock) {
			return this._threads.size();
		}
	}

	
	public final Object getlock() {
		return this._lock;
	}
	
	/**
	 * Must run before dispatch, since it creates the lists and sets OPEN. Only maxThreads below
	 * maxSpareThreads is rejected: maxThreads 4 with maxSpareThreads 5 throws.
	 */
	public final void open() {
		if (this.maxThreads < this.maxSpareThreads) {
			throw new IllegalArgumentException(
			"!0<maxSpareThreads<maxThreads");
		}
		if (ExecutorPoolEvent.isAvailable()) {
			ExecutorPoolEvent.fire(3,
					this);
		}
		ThreadFactory.createThreadGroup(this.name, this.transaction);
		this._threads = new ArrayList<ExecutorPool.PoolThread>();
		this._idle = new ArrayList<ExecutorPool.PoolThread>();
		this.status = AsyncExecutorPool.STATUS_OPEN;
		for (int i = 0; i < this.minSpareThreads; i++) {
			this.newThread(null);
		}
		if (ExecutorPoolEvent.isAvailable()) {
			ExecutorPoolEvent.fire(
					4, this);
		}
	}
	
	/**
	 * Sets CLOSING so each worker leaves its loop at its next check. For up to three seconds it
	 * wakes all workers and waits up to one second per round for _threads to empty. Workers left
	 * after that are only logged before the status becomes CLOSE.
	 */
	public void close() {
		this.status = AsyncExecutorPool.STATUS_CLOSING;
		PoolThread[] list = null;
	
		final long stop = System.currentTimeMillis() + 3000;
		while (stop > System.currentTimeMillis()) {
			list = null;
			synchronized (this._lock) {
				list = this._threads.toArray(new PoolThread[this._threads
				                    .size()]);
			}
			
			PoolThread[] threadArray = list;
			int length = threadArray.length;
			for (int i = 0; i < length; i++) {
				PoolThread poolThread = threadArray[i];
				// The dropped job is not redispatched, because the finally block in run skips
				// redispatch once the pool is not OPEN.
				poolThread._job = null;
				synchronized (poolThread) {
					poolThread.notifyAll();
				}
			}
			
			Thread.yield();
			if (this._threads.size() == 0) {
				break;
			}
			synchronized (this) {
				try {
					this.wait(1000);
				} catch (final InterruptedException e) {
					// nothing
				}
			}
		}
		if (this._threads.size() > 0) {
			CommonLogGW.warn(ResourceContext.getBundledMessage(
					"threads.could.not.be.stopped", String
							.valueOf(this._threads.size())));
		}
		this.status = AsyncExecutorPool.STATUS_CLOSE;
		ThreadFactory.destroyThreadGroup(this.name);
		synchronized (this) {
			this.notifyAll();
		}
	}
		
	/**
	 * Under _lock, the first job is set and the worker is added to _threads before the thread
	 * starts, so run sees the job and close counts the worker. Thread id 42 in pool io at sequence
	 * 0 gets the name (42)io#0.
	 */
	protected final PoolThread newThread(final Object job) {
		ExecutorPool.PoolThread pThread;
		synchronized (this._lock) {
			pThread = new ExecutorPool.PoolThread();
			Thread thread = ThreadFactory.getThread(
					this.transaction, pThread, Constant.BLANK_STRING);
			
			StringBuffer buffer = null;
			try {
				buffer = ResourceContext.getAppendable();
				buffer.append('(');
				buffer.append(thread.getId());
				buffer.append(')');
				buffer.append(this.name);
				buffer.append('#');
				buffer.append(String.valueOf(this._id++));
				thread.setName(buffer.toString());
			}finally {
				ResourceContext.recycleAppendable(buffer);
			}
						
			pThread._job = job;
			this._threads.add(pThread);
			thread.setDaemon(true);
			thread.setPriority(this.threadPriority);
			
			//invoke main method of thread.
			thread.start();
			
			if (ExecutorPoolEvent.isAvailable()) {
				ExecutorPoolEvent.fire(
						1,
						this, thread, job);
			}
		}
		return pThread;
	}	
	
	/**
	 * With no invoker for the job, a message goes to ExceptionGW.filterMessage and the job is not
	 * run.
	 */
	private static final void invoke(final Thread thread, final Object job) {
		final ExecutorPoolInvoker _invoker = ExecutorPoolInvoker
				.lookupByInstance(job);
		if (_invoker == null) {
			ExceptionGW.filterMessage(
					-1,
					ResourceContext.getBundledMessage(
							"cannot.find.valid.invoker",
							job.getClass().getName(), String.valueOf(job)));
			return;
		}
		if (DebugEchoEvent.isEnable()) {
			DebugEchoEvent.fire(ResourceContext.getBundledMessage(
					"invoke.async.worker",
					_invoker.getDescription(job)));
		}
		_invoker.invoke(job);
	}
	
	public final long getMaxIdleTimeMs() {
		return maxIdleTimeMs;
	}
	
	public final void setMaxIdleTimeMs(final long maxIdleTimeMs) {
		this.maxIdleTimeMs = maxIdleTimeMs;
	}

	public final int getMaxThreads() {
		return this.maxThreads;
	}

	public final void setMaxThreads(final int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public final int getMinSpareThreads() {
		return this.minSpareThreads;
	}

	public final void setMinSpareThreads(final int minSpareThreads) {
		this.minSpareThreads = minSpareThreads;
	}

	public final int getMaxSpareThreads() {
		return this.maxSpareThreads;
	}

	public final void setMaxSpareThreads(final int maxSpareThreads) {
		this.maxSpareThreads = maxSpareThreads;
	}
	

	
	public final boolean isTransaction() {
		return this.transaction;
	}	

	
	
	/**
	 * Body of one worker thread. _job is a one-slot hand-off from dispatch, read and written under
	 * this object's monitor.
	 */
	public final class PoolThread implements Runnable {
		
		final ExecutorPool pool;
		
		
		Object _job = null;
		
		PoolThread() {
			this.pool = ExecutorPool.this;
		}
		
		/**
		 * While the pool is OPEN it takes the handed-off job or the queue head, runs it, then
		 * under _lock either exits or rejoins the idle list and waits. The finally block
		 * redispatches a job that arrived too late, removes the worker and notifies close.
		 */
		public void run() {
			if (ExecutorPoolEvent.isAvailable()) {
				ExecutorPoolEvent.fire(
						5, this.pool,
						Thread.currentThread(), null);
			}
			try {
				Object job = null;
				synchronized (this) {
					job = this._job;
					this._job = null;
				}
				long startIdleTime = System.currentTimeMillis();
				while (this.pool.getStatus() == AsyncExecutorPool.STATUS_OPEN) {
					if (job == null) {
						synchronized(ExecutorPool.this.queue){
							if(ExecutorPool.this.queue.size()>0){
								job=ExecutorPool.this.queue.remove(0);
							}
						}
					}
					if (job != null) {
						final Object todo = job;
						job = null;
						if (ExecutorPoolEvent.isAvailable()) {
							ExecutorPoolEvent.fire(
									7,
									this.pool, Thread.currentThread(), todo);
						}

						// retrieve invoker at instance in all objects.
						ExecutorPool.invoke(Thread.currentThread(), todo);

						if (ExecutorPoolEvent.isAvailable()) {
							ExecutorPoolEvent.fire(
									8,
									this.pool, Thread.currentThread(), todo);
						}
					}
					// With maxSpareThreads 1 and one worker already idle, a second worker sees
					// size 1 here and exits. A worker also exits when at least minSpareThreads are
					// idle and more than maxIdleTimeMs has passed since it last became idle.
					synchronized (this.pool._lock) {
						long idleTime = System.currentTimeMillis()
								- startIdleTime;
						if (this.pool._idle.size() >= this.pool.maxSpareThreads) {
							CommonLogGW.info(ResourceContext.getBundledMessage(
									"shrink.over.max.spare.executor",
									this.pool.name, Thread.currentThread()
											.getName()));
							return;
						} else if ((this.pool._idle.size() >= this.pool.minSpareThreads)
								&& (idleTime > this.pool.getMaxIdleTimeMs())) {
								CommonLogGW.info(ResourceContext
									.getBundledMessage(
										"shrink.over.min.spare.executor",
										this.pool.name, Thread.currentThread()
												.getName()));
							return;
						}
						startIdleTime = System.currentTimeMillis();
						this.pool._idle.add(this);						
					}
				try {
					synchronized (this) {
						// dispatch sets _job and notifies while holding this same monitor, so
						// checking _job here keeps an earlier hand-off from being missed. A
						// non-empty queue skips the wait so the loop polls it.
						if (this._job == null && ExecutorPool.this.queue.isEmpty()) {
							this.wait(this.pool.getMaxIdleTimeMs());
						}
						job = this._job;
						this._job = null;
					}
				} catch (final InterruptedException e) {
					ExceptionGW.ignore(e);
				} finally {
					// Runs whether a hand-off (which already removed the worker), close or the
					// timeout ended the wait; removing an absent entry does nothing.
					synchronized (this.pool._lock) {
						this.pool._idle.remove(this);
					}
				}
			}
			return;
		} finally {
			Object job = null;
			synchronized (this) {
				job = this._job;
			}
			// A job that reached the slot after the loop's last read goes back through the pool
			// while it is OPEN.
			if ((job != null)
					&& (this.pool.getStatus() == AsyncExecutorPool.STATUS_OPEN)) {
				this.pool.dispatch(job);
			}
			if (ExecutorPoolEvent.isAvailable()) {
				ExecutorPoolEvent.fire(
						6,
						this.pool, Thread.currentThread(), null);
			}
			synchronized (this.pool._lock) {
				this.pool._threads.remove(this);
			}
			synchronized (this.pool) {
				this.pool.notifyAll();
			}
		}
		}
		
		/**
		 * Reached after pool dispatch has taken this worker off the idle list; a null job or an
		 * occupied slot throws IllegalStateException.
		 */
		final void dispatch(final Object job) {
			synchronized (this) {
				if ((this._job != null) || (job == null)) {
					throw new IllegalStateException();
				}
				this._job = job;
				this.notifyAll();
			}
		}
	}
}
