/*
 * Caps how many up calls may be outstanding at once across all threads. Each thread id maps to its
 * own stack of descriptions, and the total size of all stacks is checked against limit. up, down
 * and the waits all synchronize on the map. Because down pops the caller's own stack, a thread
 * must call down after its own up, and down wakes any threads blocked in up.
 */
package world.dragon.kernel;

import java.util.ArrayList;

import world.dragon.annotation.MemberField;
import world.dragon.util.ArrayMap;

/**
 * this class counting transaction concurrency in this JVM.
 *
 */
public final class SystemResourceCounter {
    /**
     * One Entry per thread id that has called up or down; an entry stays after its stack empties
     * and then counts zero.
     */
    private final ArrayMap<Long,Entry> map = new ArrayMap<>();

    public SystemResourceCounter(){

    }

    public SystemResourceCounter(String msg, int limit, long delay){
        this();
        this.message = msg;
        this.limit = limit;
        this.delay = delay;
    }

    public final void up(final String desc) {
        // Deadline for the whole attempt; map.wait(delay) releases the lock so down can run and
        // notify. delay must be positive, since wait(0) waits until notified and a negative value
        // makes wait throw IllegalArgumentException.
        final long time = System.currentTimeMillis() + delay;
        do {
            synchronized(map){
                if (size() < limit){
                    getEntry().add(desc);
                    return;
                }
                try {
                    map.wait(delay);
                } catch (InterruptedException e){
                }
            }
            // time out... not counting up.
        } while(time > System.currentTimeMillis());
        // With limit 2, delay 1000 and two slots held, a third caller rechecks after each wake and
        // throws here about a second later unless a down frees a slot first.
        throw new SystemResourceExhaustedException(message);
    }
    public final String down () {
        synchronized(map){
            try {
                String desc = getEntry().remove();
                // Entry.remove throws on an empty stack, so desc is null only when up was given a
                // null description.
                if (desc == null) {
                    throw new RuntimeException("transaction crash[ up method invoke first ]");
                }
                return desc;
            } finally {
                // Runs even when removal throws, so waiters in up get to recheck.
                map.notifyAll();
            }
        }
    }

    final class Entry {
        final ArrayList<String> stack = new ArrayList<>();

        final synchronized void add(String message){
            stack.add(message);
        }
        final synchronized String remove(){
            if (stack.size() > 0) {
                return stack.remove(stack.size()-1);
            }
            throw new RuntimeException("transaction crash[ up method invoke first");
        }
    }

    private final Entry getEntry(){
        final long id = Thread.currentThread().getId();
        synchronized(map){
            final Entry cache = map.get(id);
            if (cache != null) {
                return cache;
            }
            final Entry create = new Entry();
            map.put(Long.valueOf(id), create);
            return create;
        }
    }

    private final int size() {
        synchronized(map){
            final int length = map.size();
            int count = 0;
            for (int i=0; i < length; i++){
                final Entry entry = map.getValueByIndex(i);
                count += entry.stack.size();
            }
            return count;
        }
    }

    @MemberField(nullable=false)
    private String message = null;
    @MemberField(nullable=false)
    private int limit = -1;
    @MemberField(nullable=false)
    private long delay = -1L;
}
