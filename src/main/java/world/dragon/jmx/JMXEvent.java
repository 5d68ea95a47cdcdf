/*
 * Defines the JMX event carried over the shared BroadcastEventBroker: integer type codes, string
 * attribute keys, and static helpers that build, fill and broadcast client connection events.
 * Callers check isAvailable, which asks the broker whether JMXEvent is acceptable, before building
 * an event. Type codes are turned back into constant names through a map built from the TYPE_
 * fields. The nested Listener lets subscribers bind to this event class.
 */
package world.dragon.jmx;

import javax.management.remote.JMXConnectionNotification;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

public final class JMXEvent extends BroadcastEvent {
    private static final long       serialVersionUID                             = -351151121484997467L;
    /**
     * Codes 1 to 7 describe registry and MBean binding; 8 to 10 are fired for
     * JMXConnectionDelegator. Values must stay distinct because getEventName maps each code back
     * to one constant name.
     */
    public static final int         TYPE_REGISTRY_SERVICE_BIND_SUCCESS           = 1;
    public static final int         TYPE_REGISTRY_SERVICE_BIND_ERROR             = 2;
    public static final int         TYPE_REGISTRY_SERVICE_UNBIND_SUCCESS         = 3;
    public static final int         TYPE_REGISTRY_SERVICE_UNBIND_ERROR           = 4;
    public static final int         TYPE_DOMAIN_SERVICE_REGIST                   = 5;
    public static final int         TYPE_BIND_MBEAN                              = 6;
    public static final int         TYPE_UNBIND_MBEAN                            = 7;
    
    public static final int         TYPE_CLIENT_CONNECT_SUCCESS                  = 8;
    public static final int         TYPE_CLIENT_CONNECT_ERROR                    = 9;
    public static final int         TYPE_CLIENT_CONNECTION_NOTIFICATION          = 10;
    
    /**
     * Built from this class and the TYPE_ prefix; it backs both getEventName methods.
     */
    public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(JMXEvent.class, "TYPE_");
    
    /**
     * Attribute keys for event payloads. Several string values differ from their constant names,
     * e.g. KEY_DOMAIN_SERVICE_NAME holds KEY_SERVER_NAME, so readers and writers must share these
     * constants rather than literal names.
     */
    public static final String KEY_DOMAIN_SERVICE_NAME                           = "KEY_SERVER_NAME";
    public static final String KEY_DOMAIN_SERVICE_INSTANCE                       = "KEY_MBEAN_SERVER";
    public static final String KEY_REGISTRY_SERVICE_BIND_ADDRESS                 = "KEY_REGISTRY_SERVICE_BIND_ADDRESS";
    public static final String KEY_REGISTRY_SERVICE_BIND_PORT                    = "KEY_BIND_PORT";
    public static final String KEY_ERROR_STACK                                   = "KEY_ERROR_STACK";
    public static final String KEY_OBJECT_NAME                                   = "KEY_OBJECT_NAME";
    public static final String KEY_MBEAN_INSTANCE                                = "KEY_TARGET_MBEAN";
    public static final String KEY_CONNECTION_DELEGATOR                          = "KEY_CONNECTION_DELEGATOR";
    public static final String KEY_CONNECTION_NOTIFICATION                       = "KEY_CONNECTION_NOTIFICATION";
    
    public static final String getEventName(int caseValue){
        return CONSTANT_MAP.getConstantName(caseValue);
    }
    
    public static final boolean isAvailable() {
        return BroadcastEventBroker.getInstance().isAcceptable(JMXEvent.class);
    }

    /**
     * Each fire helper creates a new event and stores the delegator under
     * KEY_CONNECTION_DELEGATOR. It adds any extra payload and hands the event to the broker.
     */
    public static final void fireClientConnectSuccess(
            JMXConnectionDelegator delegator) {
        JMXEvent event  = new JMXEvent(TYPE_CLIENT_CONNECT_SUCCESS);
        setJMXConnectionDelegator(event, delegator);
        fire(event);
    }

    /**
     * The throwable travels under KEY_ERROR_STACK.
     */
    public static final void fireClientConnectError(
            JMXConnectionDelegator delegator, Throwable thw) {
        JMXEvent event  = new JMXEvent(TYPE_CLIENT_CONNECT_ERROR);
        setJMXConnectionDelegator(event, delegator);
        setThrowable(event, thw);
        fire(event);
    }
    
    /**
     * The raw JMXConnectionNotification travels under KEY_CONNECTION_NOTIFICATION.
     */
    public static final void fireClientConnectionEvent(JMXConnectionDelegator delegator, JMXConnectionNotification notification){
        JMXEvent event = new JMXEvent(TYPE_CLIENT_CONNECTION_NOTIFICATION);
        setJMXConnectionDelegator(event, delegator);
        setConnectionNotification(event, notification);
        fire(event);
    }

    static final void setConnectionNotification(JMXEvent event,
            JMXConnectionNotification notification) {
        event.setAttribute(KEY_CONNECTION_NOTIFICATION, notification);
    }

    static final void setThrowable(JMXEvent event, Throwable thw) {
        event.setAttribute(KEY_ERROR_STACK, thw);
    }

    static final void setJMXConnectionDelegator(JMXEvent event,
            JMXConnectionDelegator delegator) {
        event.setAttribute(KEY_CONNECTION_DELEGATOR, delegator);
    }

    static final void fire(JMXEvent event) {
        BroadcastEventBroker.getInstance().broadcast(event);
    }
    
    public JMXEvent() {
    }
    
    public JMXEvent(int type) {
        super(type);
    }
    
    /**
     * Reports JMXEvent.class as the event's class type, the same class that isAvailable and
     * Listener use.
     */
    @Override
    protected Class<? extends BroadcastEvent> getEventClassType() {
        return JMXEvent.class;
    }

    @Override
    public String getEventName() {
        return getEventName(getType());
    }


    /**
     * Base for subscribers bound to JMXEvent; subclasses handle events in fire, as
     * LocalMBeanServerContext does. The no-argument form passes auto as false.
     */
    public static abstract class Listener extends BroadcastEventListenerAdapter<JMXEvent>{
        protected Listener() {
            this(false);
        }
        
        protected Listener(boolean auto) {
            super(JMXEvent.class, auto);
        }
        
    }
}
