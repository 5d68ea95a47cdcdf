/*
 * Limits how many threads hold a slot at once, keyed by Thread with its id as the value. up claims
 * a slot for the caller and refuses a thread that already holds one; otherwise it waits on the map
 * monitor until a slot frees or the delay runs out. down releases the caller's slot, logs problems
 * instead of throwing, and wakes waiting threads.
 */
package world.dragon.kernel;

import java.util.HashMap;

import world.dragon.annotation.MemberField;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;

/**
 * this class counting transaction concurrency in this JVM.
 * this class was unique resource key associating with thread.
 *
 */
public final class SystemResourceThreadCounter {
    private final HashMap<Thread,Long> map = new HashMap<>();

    public SystemResourceThreadCounter(){

    }

    public SystemResourceThreadCounter(String msg, int limit, long delay){
        this();
        this.message = msg;
        this.limit = limit;
        this.delay = delay;
    }

    public final void up() {
        final long time = System.currentTimeMillis() + delay;
        final Thread thread = Thread.currentThread();
        do {
            synchronized(map){
                // Checked inside the loop, so a second up by a thread that already holds a slot
                // fails at once with a RuntimeException instead of waiting.
                if (map.containsKey(thread)) {
                    throw new RuntimeException("cannot assign again");
                }

                if (map.size() < limit){
                    map.put(thread, Long.valueOf(thread.getId()));
                    return;
                }
                
                try {
                    // Releases the lock while waiting; an interrupt is swallowed and the loop
                    // rechecks until the deadline, so delay must be positive for the wait to time
                    // out.
                    map.wait(delay);
                } catch (InterruptedException ignore){
                }
            }
            // time out... not counting up.
        } while(time > System.currentTimeMillis());
        throw new SystemResourceExhaustedException(message);
    }
    public final void down () {
        synchronized(map) {
            try{
                final Thread thread = Thread.currentThread();
                final Long id = map.remove(thread);
                if (id != null) {
                    // The id saved by up is compared with the current one and a mismatch is only
                    // logged; a thread that holds no slot is also only logged.
                    if (id.longValue() != thread.getId()) {
                        CommonLogGW.warn(ResourceContext.getBundledMessage("counter.thread.id.is.different",
                                String.valueOf(id), String.valueOf(thread.getId())));
                    }
                }
                else {
                    CommonLogGW.warn(ResourceContext.getBundledMessage("perhapse.up.error.thread.acccess"));
                }
            }
            catch(Throwable thw) {
                // Any failure, logging included, is logged as an error and swallowed, and finally
                // still wakes the waiters.
                CommonLogGW.error(ResourceContext.getBundledMessage("resource.count.down.error"), thw);
            }
            finally {
                map.notifyAll();
            }
        }
    }

    @MemberField(nullable=false)
    private String message = null;
    @MemberField(nullable=false)
    private int limit = -1;
    @MemberField(nullable=false)
    private long delay = -1L;

}
