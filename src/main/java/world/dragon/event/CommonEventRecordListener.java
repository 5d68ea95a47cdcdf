/*
 * Listener that appends each accepted event to a list and wakes threads waiting on that list, so
 * another thread can wait on getList() until events arrive.
 */
package world.dragon.event;

import java.util.ArrayList;

/**
 * 受信した {@link BroadcastEvent} を記録するリスナ
 */
public final class CommonEventRecordListener
<T extends BroadcastEvent> extends BroadcastEventListenerAdapter<T> {

    /** buffer */
    private final ArrayList<BroadcastEvent> list = new ArrayList<BroadcastEvent>();

    /**
     * Constructor
     */
    public CommonEventRecordListener(Class<T> clazz) {
        super(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void fire(T event) {
        synchronized(list) {
            list.add(event);
            list.notifyAll();
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int priority() {
        return 0;
    }
    
    /**
     * @return the list
     */
    public ArrayList<BroadcastEvent> getList() {
        // fire adds and notifies under the list's own monitor, the same monitor that waiting
        // threads must hold.
        return list;
    }
}
