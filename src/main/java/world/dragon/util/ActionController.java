/*
 * Runs an Action either directly or, when it has a positive timeout, on a shared cached thread
 * pool while the caller waits. ActionAdapter keeps the outcome in value, using an empty string for
 * null and the thrown Throwable for a failure. With a timeout, result waits up to a second at a
 * time until a value arrives or the limit passes. A result that arrives after a timeout is logged
 * and dropped.
 */
package world.dragon.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import world.dragon.lang.Constant;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;

/**
 * 动作控制器
 */
public final class ActionController {
	
	
	public static interface Action extends Runnable{
		
		/**
		 * 获得请求超时等待时间
		 * 
		 * @return 大于0表示有超时时间
		 */
		public long timeout();
		
		/**
		 * 构造结果
		 * 
		 * @return 命令执行结果
		 */
		public Object result();
	}
	
	/**
	 * 动作基础实现
	 */
	public static abstract class ActionAdapter implements Action{

		final long timeout;
		
		protected ActionAdapter(){
			this(-1L);
		}
		
		protected ActionAdapter(long time){
			this.timeout = time;
		}
		
		public final long timeout() {
			return timeout;
		}

		
		Object value = null;
		
		final void setValue(Object obj){
			synchronized (this) {
				// Once value holds an ActionTimeoutException, the caller has already given up, so
				// a late result is only logged.
				if(this.value != null && this.value instanceof ActionTimeoutException){
					// 由于没有超时就取消等待, 获得超时返回的响应
					// 以防止临界情况发生, 抛弃, 同时报告日志
					CommonLogGW.warn(ResourceContext.getBundledMessage("timeout.response.received", Descripter.makeDescription(obj)));
					return;
				}
				// A null outcome is stored as BLANK_STRING so that a null value can mean no result
				// yet; result maps it back to null.
				this.value = (obj == null ? Constant.BLANK_STRING :obj);
			
				this.notifyAll();
			}
		}
		
		
		public final Object result() {
			
			// A zero or negative timeout runs the action on the calling thread, with no pool
			// involved.
			if(timeout <= 0){
				return this.action();
			}
			
			// Holding the lock before execute makes the worker's notifyAll in run wait until this
			// wait releases the lock, so the start signal cannot be missed.
			synchronized (this) {
				executor.execute(this);
				
				try {
					this.wait();
				} catch (InterruptedException e) {
				}
			}
			
			// The limit counts from when the worker has started, not from submission; with a 3000
			// ms timeout, about three one-second waits pass before the exception.
			long limit = System.currentTimeMillis() + this.timeout;
			
			while(value == null){
				// 检测超时
				if(System.currentTimeMillis() > limit){
					synchronized (this) {
						ActionTimeoutException ex = new ActionTimeoutException();
						// Setting value to the exception under the lock lets setValue tell a late
						// result apart from a normal one.
						value = ex;
						
						throw ex;
					}
				}
				
				this.doWaitForResult();
				
				synchronized (this) {
					try {
						this.wait(1000L);
					} catch (InterruptedException e) {
					}	
				}
				
			}	

			return value == Constant.BLANK_STRING ? null : value;
		}
	
		/**
		 * 子类提供执行动作, 构造返回对象
		 * 
		 * @return 对象
		 */
		protected abstract Object action();
		
		/**
		 * 等待结果过程中执行方法
		 */
		protected void doWaitForResult(){
			
		}

		/**
		 * 执行本方法
		 */
		public final void run() {
			
			synchronized (this) {
				this.notifyAll();
			}
			
			try{
				this.setValue(this.action());
			}catch(Throwable thw){
				// A thrown Throwable becomes the value and is returned by result, not rethrown.
				this.setValue(thw);
			}
		}
	
		
	}

	
	/**
	 * 执行线程池
	 */
	private final static Executor executor = Executors.newCachedThreadPool();

	
	
	/**
	 * 执行命令
	 * @param action 命令
	 * @param cls 结果类型
	 * @return 执行结果
	 */
	static public final <T> T doAction(final Action action , Class<T> cls){
		// TypeConvertUtil converts the raw result, including a null or a Throwable value, to the
		// requested type.
		return TypeConvertUtil.convert(doAction(action) , cls);
	}
	
	/**
	 * 执行命令
	 * @param action 命令
	 * @return 执行结果
	 */
	static public final Object doAction(final Action action){
		
		return action.result();
	}

}
