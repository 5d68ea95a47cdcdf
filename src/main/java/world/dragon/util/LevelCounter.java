/*
 * Keeps a level that up and down change under lock, waking all waiters; waitFor blocks until it
 * equals a target or time runs out. success and fail counts use the object's own monitor.
 */
package world.dragon.util;

/** レベルを操作して目的のレベルをwaitFor()で待つヘルパークラスです。
 */
public final class LevelCounter{
	transient int level = 0;
	transient int success = 0, fail = 0;
	private final Object lock = new Object();

	public final void up(){
		synchronized(lock){
			++this.level;
			lock.notifyAll();
		}
	}
	public final void down(){
		synchronized(lock){
			--this.level;
			lock.notifyAll();
		}
	}
	/** 指定レベルを無限待機する場合はtimeoutに負数を設定します。
	 * @param expect
	 * @param timeout
	 * @return boolean 指定レベルに達した場合はtrue、タイムアウトした場合はfalse
	 */
	public final boolean waitFor(final int expect,final long timeout){
		// A timeout of 0 returns false at once, before the level is read; a negative one waits in
		// one-second slices with no deadline. Interrupts are swallowed.
		final long limit = System.currentTimeMillis() + timeout;
		while(true){
			if(timeout >= 0 && System.currentTimeMillis() >= limit)return false;
			synchronized(lock){
				if(expect == this.level)break;
				try{lock.wait(timeout < 0 ? 1000 : timeout);}catch(final InterruptedException irpt){}
			}
		}
		return true;
	}
	public final synchronized void success(){ ++this.success; }
	public final synchronized void fail(){ ++this.fail; }
	public final synchronized int getSuccess(){ return this.success; }
	public final synchronized int getFail(){ return this.fail; }
}
