/*
 * Base listener that stores the event class it accepts and can register itself with the broker
 * singleton at construction. It forwards only events that are instances of that class to the
 * subclass's fire, and its priority defaults to 0.
 */
package world.dragon.event;

import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;

public abstract class BroadcastEventListenerAdapter
<T extends BroadcastEvent> implements BroadcastEventListener<T> {

    /** type */
    final Class<T> type;
    
    /**
     * Constructor<br>
     */
    protected BroadcastEventListenerAdapter(Class<T> type) {
        this(type, false);
    }
    protected BroadcastEventListenerAdapter(Class<T> type, boolean auto) {
        this.type = type;
        if(auto) {
            // Registration here makes the listener reachable from the broker before any subclass
            // constructor body has run.
            BroadcastEventBroker.getInstance().registMessageListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    public final Class<? extends BroadcastEvent> getType() {
        return this.type;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public final void arrive(T event) {
        // Events of any other class are only logged as warnings and never reach fire.
        if(this.type.isInstance(event)) {
            this.fire(event);
        } else {
            CommonLogGW.warn(ResourceContext.getBundledMessage("uncomfortable.event", String.valueOf(event)));
        }
    }

    /**
     * @see BroadcastEventListener#priority()
     * @return このリスナの優先度<br> 
     */
    public int priority() {
        return 0;
    }

    /**
     * イベント発火<br> 
     * 非同期モードのイベントでは、別スレッドから呼び出される。
     * @param event event information.
     */
    protected abstract void fire(T event);

}
