/*
 * Wraps one JMX connection, either this JVM's platform MBean server or a remote RMI connector
 * built from host, port and mount point, and hands out typed MBean proxies over it. Remote
 * proxies, queries and platform MXBean proxies need connect to have set a connection; lookupMBean
 * calls connect itself. Proxies are cached per ObjectName until the delegator closes, and each new
 * proxy first goes to every registered broker for listener wiring. Connection notifications return
 * to handleNotification, which closes the delegator on failure or close and forwards them as a
 * JMXEvent or a log line.
 */
package world.dragon.jmx;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.management.ListenerNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import world.dragon.lang.CloseAdapter;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ActionController;
import world.dragon.util.ArrayDelegator;
import world.dragon.util.ArrayMap;
import world.dragon.util.ArrayUtilities;
import world.dragon.util.TypeConvertUtil;

public final class JMXConnectionDelegator
        extends CloseAdapter
        implements NotificationListener, NotificationFilter {
    private static final long        serialVersionUID = -8165133400479103345L;
    private static final boolean     INNER_DEBUG      = false;
    /**
     * Shared delegator for the local platform MBean server, created during class initialisation
     * before DEFAULT_QUERY_OBJECT_NAME; the local path never reads that field.
     */
    private static final JMXConnectionDelegator localDelegator   = new JMXConnectionDelegator();

    public static JMXConnectionDelegator getLocaldelegator() {
        return localDelegator;
    }

    /**
     * Pattern matching every MBean, used as the liveness probe in isConnectionAvailable. If
     * building it fails, the error is logged and the field stays null; queryNames treats a null
     * name as matching all names, so the probe still runs.
     */
    private static final ObjectName DEFAULT_QUERY_OBJECT_NAME = ActionController.doAction(new ActionController.ActionAdapter() {
        @Override
        public Object action() {
            try {
                return ObjectName.getInstance("*:*");
            } catch (Throwable e) {
                CommonLogGW.error(
                        ResourceContext.getBundledMessage("default.object.name.is.invalid", "*:*"),
                        e);
                return null;
            }
        };
    }, ObjectName.class);
    /**
     * For the local delegator host and uri are null and port is -1. desc is what toString returns,
     * e.g. jmxrmi@srv:9010 for a remote one.
     */
    final String                    host;
    final int                       port;
    final String                    uri;
    final JMXServiceURL             url;
    final String                    desc;
    final Map<String, Object>       env;
    final boolean                   local;

    /**
     * Splits a host:port/uri string at the first colon and first slash, e.g. srv:9010/jmxrmi gives
     * host srv, port 9010 and uri jmxrmi. A non-numeric port, or a slash before the colon, throws
     * inside the try and is reported. A string lacking either character is reported too. Both
     * cases return null once ExceptionGW returns. No connection is opened here.
     */
    public static final JMXConnectionDelegator create(final String url,
            final ClassLoader loader) {
        final int indexPort = url.indexOf(':');
        final int indexContext = url.indexOf('/');
        if (indexPort >= 0 && indexContext >= 0)
            try {
                return new JMXConnectionDelegator(
                        url.substring(0, indexPort),
                        Integer.parseInt(url.substring(indexPort + 1,
                                indexContext)),
                        url.substring(indexContext + 1), loader);
            } catch (Throwable thw) {
                ExceptionGW.filterThrowable(-1, ResourceContext
                        .getBundledMessage("invalid.url", url), thw);
                return null;
            } else
                ExceptionGW.filterMessage(-1, ResourceContext
                        .getBundledMessage("invalid.url", url));
        return null;
    }

    /**
     * connector is set only by connect on a remote delegator and reset to null by innerClose.
     * connection is the MBeanServerConnection used by every query and proxy. connListeners keeps
     * caller listeners so connect can attach them to each new connector.
     */
    JMXConnector                                               connector  = null;
    MBeanServerConnection                                      connection = null;
    /**
     * One proxy per ObjectName, guarded by its own monitor in lookupMBean and cleared in
     * innerClose.
     */
    final ArrayMap<ObjectName, Object>                         beanCache  = new ArrayMap<ObjectName, Object>();
    private final ArrayList<JMXConnectionDelegateBroker>       brokerCache = new ArrayList<JMXConnectionDelegateBroker>();
    private final ArrayDelegator<NotificationListener>         connListeners = new ArrayDelegator<NotificationListener>(NotificationListener.class);

    /**
     * Local mode creates no connector and uses the platform MBean server directly, so connect and
     * isConnectionAvailable report success at once.
     */
    private JMXConnectionDelegator() {
        super(true);
        host = null;
        port = -1;
        uri = null;
        desc = "local-vm";
        url = null;
        env = new ArrayMap<String, Object>();
        this.local = true;
        connection = ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * The RMI service URL is built eagerly; if that fails url is null and every connect attempt
     * ends in its catch. The loader goes under the standard JMX remote environment keys for the
     * protocol provider and the default class loader.
     */
    public JMXConnectionDelegator(final String host, final int port,
            final String uri, final ClassLoader loader) {
        super(false);
        this.host = host;
        this.port = port;
        this.uri = uri;
        this.desc = uri.concat("@").concat(host).concat(":").concat(
                String.valueOf(port));
        this.url = JMXUtil.createServiceURL(host, port, uri);
        this.env = new ArrayMap<String, Object>();
        this.env.put("jmx.remote.protocol.provider.class.loader", loader);
        this.env.put("jmx.remote.default.class.loader", loader);
        local = false;
    }

    /**
     * The listener is remembered first so that every later connect re-attaches it. If a connector
     * already exists, it is also attached now, with no filter or handback.
     */
    public final void addConnectionNotificationListener(final NotificationListener listener){
        this.connListeners.add(listener);
        if(this.connector == null)
            return;
        connector.addConnectionNotificationListener(listener, null, null);
    }
    
    /**
     * A live connector that does not know the listener throws ListenerNotFoundException, which is
     * ignored, so removing an unknown listener is silent.
     */
    public final void removeConnectionNotificationListener(final NotificationListener listener){
        this.connListeners.remove(listener);
        if(this.connector == null)
            return;
        try {
            connector.removeConnectionNotificationListener(listener);
        } catch (ListenerNotFoundException e) {
        }
    }
    
    /**
     * Gives [NULL] for the local delegator, which has no service URL.
     */
    public final String getUrlDescription() {
        return url == null ? "[NULL]" : url.toString();
    }

    public final boolean connect(final boolean force) {
        // Reads as local || (!force && connection != null && isConnectionAvailable()). The local
        // delegator always succeeds, and a non-forced call reuses a connection that still answers
        // the probe.
        if (local || !force && connection != null && isConnectionAvailable())
            return true;
        // Closes this delegator before opening a new connector, the same step taken after each
        // failure below.
        ObjectFinalizer.close(this);
        // Sampled once, so the success or error event for this attempt follows a single decision.
        final boolean flag = JMXEvent.isAvailable();
        try {
            connector = JMXConnectorFactory.connect(url, env);
            // This delegator listens first so that handleNotification learns of a failed or closed
            // connection; caller listeners are attached after it.
            connector.addConnectionNotificationListener(this, null, null);
            connection = connector.getMBeanServerConnection();
            for(final NotificationListener listener : this.connListeners.get())
                this.connector.addConnectionNotificationListener(listener, null, null);
        } catch (Throwable thw) {
            // Any failure, including a null url, leaves the delegator closed and returns false
            // after an optional error event.
            ObjectFinalizer.close(this);
            if (flag)
                JMXEvent.fireClientConnectError(this, thw);
            return false;
        }
        // A connector that opened but fails the probe is handled like a failed connect, but
        // without an error event.
        if (isConnectionAvailable()) {
            if (flag)
                JMXEvent.fireClientConnectSuccess(this);
            innerOpen();
            return true;
        } else {
            ObjectFinalizer.close(this);
            return false;
        }
    }

    /**
     * Adds every matching name to the given collection. Errors, including a null connection before
     * connect, are logged and leave the collection with whatever was already added.
     */
    public final void querynames(final ObjectName name,
            final Collection<ObjectName> collection) {
        try {
            final Set<ObjectName> set = connection.queryNames(name, null);
            for (final ObjectName obj : set)
                collection.add(obj);
        } catch (Throwable thw) {
            CommonLogGW.error(ResourceContext
                    .getBundledMessage("jmx.delegate.connection.check.error"),
                    thw);
        }
    }

    /**
     * Unlike the overload, this lets IOException propagate, and it needs connect to have set a
     * connection.
     */
    public final ObjectName[] querynames(final ObjectName name)
            throws IOException {
        final Set<ObjectName> set = connection.queryNames(name, null);
        return set.toArray(new ObjectName[set.size()]);
    }

    /**
     * Only IOException becomes false; runtime errors from the connection propagate.
     */
    public final boolean isRegisteredMBean(final ObjectName objectName) {
        try {
            return connection.isRegistered(objectName);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A broker already present by equals is not added again. The list is guarded by its own
     * monitor, which newProxyInstance also holds while it calls the brokers.
     */
    public final void registConnectionDelegateBroker(
            final JMXConnectionDelegateBroker broker) {
        synchronized (brokerCache) {
            if (brokerCache.contains(broker))
                return;
            brokerCache.add(broker);
        }
    }

    public final void removeConnectionDelegateBroker(
            final JMXConnectionDelegateBroker listener) {
        synchronized (brokerCache) {
            brokerCache.remove(listener);
        }
    }

    /**
     * Calls connect(false) first but ignores its result, so a failed connect shows up as a proxy
     * creation error. Proxies are cached by name alone, so the type passed on the first successful
     * lookup decides the proxy, and the cast here is unchecked. Creation errors are reported
     * through ExceptionGW and give null.
     */
    public final <T> T lookupMBean(final ObjectName name,
            final Class<T> type) {
        connect(false);
        synchronized (beanCache) {
            Object obj = beanCache.get(name);
            if (obj == null)
                try {
                    obj = newProxyInstance(name, type);
                    beanCache.put(name, obj);
                } catch (Throwable thw) {
                    ExceptionGW.filterThrowable(-1, ResourceContext
                            .getBundledMessage("create.proxy.error", name
                                    .toString()), thw);
                    return null;
                }
            return (T) obj;
        }
    }

    /**
     * Without a connection the problem is reported and null returned. An unregistered name is only
     * reported, and creation continues. Broker listeners are added on the server side for this
     * name before each broker initialises the proxy. getMBeanInfo then forces a round trip, so a
     * missing or unreachable MBean throws before the proxy is returned.
     */
    private final <T> T newProxyInstance(final ObjectName objectName,
            final Class<T> interfaceClass) throws Throwable {
        if (connection == null) {
            ExceptionGW.filterMessage(-1, ResourceContext
                    .getBundledMessage("jmx.raw.connection.is.null",
                            objectName.toString()));
            return null;
        }
        if (!connection.isRegistered(objectName))
            ExceptionGW
                    .filterMessage(-1, ResourceContext.getBundledMessage(
                            "unregist.object", objectName.toString()));
        // With notificationBroadcaster false the proxy does not implement NotificationEmitter, so
        // listeners come only from the brokers.
        final Object obj = MBeanServerInvocationHandler.newProxyInstance(
                connection, objectName, interfaceClass, false);
        synchronized (brokerCache) {
            if (brokerCache != null)
                for (final JMXConnectionDelegateBroker broker : brokerCache) {
                    NotificationListener[] listener = broker
                            .getNotificationListener(objectName);
                    if (listener != null)
                        for (final NotificationListener elm : listener)
                            connection.addNotificationListener(objectName, elm,
                                    null, null);
                    broker.initializeMBeanProxy(objectName, obj);
                }
        }
        connection.getMBeanInfo(objectName);
        return TypeConvertUtil.convert(obj, interfaceClass, true);
    }

    /**
     * Uses the current connection as it is, without calling connect first.
     */
    public final <T> T newPlatformMXBeanProxy(String mxbeanName, Class<T> mxbeanInterface) throws Throwable{
        T bean = ManagementFactory.newPlatformMXBeanProxy(connection, mxbeanName, mxbeanInterface);
        return bean;
    }
    
    public final MBeanServerConnection getConnection() {
        return connection;
    }

    /**
     * The cache is cleared for every delegator, but only a remote one has a connector to close.
     * Close errors, including a missing connector, are swallowed, and the field is reset either
     * way. connection keeps its old value, so a non-forced connect reaches the probe against it.
     */
    @Override
    protected void innerClose() {
        beanCache.clear();
        if (local)
            return;
        try {
            this.connector.close();
        } catch (Throwable thw) {
        } finally {
            connector = null;
        }
    }

    @Override
    public final String toString() {
        return desc;
    }

    /**
     * Connection notifications go to the handler below; anything else is only printed to standard
     * output with its handback.
     */
    public void handleNotification(Notification notification, Object handback) {
        if (notification instanceof JMXConnectionNotification) {
            handleJMXConnectionNotification((JMXConnectionNotification) notification);
            return;
        }
        System.out.println("handle:" + String.valueOf(notification) + "/"
                + String.valueOf(handback));
    }

    /**
     * The type strings of JMXConnectionNotification.FAILED and CLOSED; either one closes the
     * delegator.
     */
    private static final String[] CLOSE_EVENT_TYPES = { "jmx.remote.connection.failed",
        "jmx.remote.connection.closed" };
    
    /**
     * Closing happens before the event or the log line, so handlers of the event find the
     * delegator already closed. If JMX events are accepted, the notification is broadcast;
     * otherwise its fields are logged as one info message.
     */
    private final void handleJMXConnectionNotification(
            final JMXConnectionNotification notification) {
        final String type = notification.getType();
        if(ArrayUtilities.findArrayIndex(CLOSE_EVENT_TYPES, type, true)>=0){
            ObjectFinalizer.close(this);
        }
        if (JMXEvent.isAvailable()) {
            JMXEvent.fireClientConnectionEvent(this, notification);
            return;
        }
        String connectionId = notification.getConnectionId();
        String message = notification.getMessage();
        long sequenceNumber = notification.getSequenceNumber();
        Object source = notification.getSource();
        Object userData = notification.getUserData();
        CommonLogGW.info(ResourceContext.getBundledMessage(
                "jmx.connection.notification", new String[] { type,
                        connectionId, message, String.valueOf(sequenceNumber),
                        String.valueOf(source), String.valueOf(userData) }));
    }

    /**
     * Accepts every notification; the delegator is also registered with a null filter.
     */
    public boolean isNotificationEnabled(Notification notification) {
        return true;
    }

    /**
     * The local delegator always counts as available. For a remote one, success means the *:*
     * query did not throw, since toArray does not yield null. Failures are logged with the cause's
     * message, or ROOT when there is no cause, and give false.
     */
    private final boolean isConnectionAvailable() {
        if (local)
            return true;
        try {
            final ObjectName[] set = querynames(DEFAULT_QUERY_OBJECT_NAME);
            return set!=null;
        } catch (Throwable thw) {
            CommonLogGW.error(ResourceContext.getBundledMessage("jmx.delegate.connection.check.error", thw.getMessage(), thw.getCause()==null?"ROOT":thw.getCause().getMessage()));
            return false;
        }
    }


}
