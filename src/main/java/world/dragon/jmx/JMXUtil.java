/*
 * Static helpers for JMX clients. They build RMI service URLs and probe or list RMI registries
 * through a socket factory with a configurable connect timeout. They also turn ThreadInfo arrays
 * into a table and parse ObjectNames. Most failures are reported through ExceptionGW and turned
 * into null; getRmiRegistryList instead lets them propagate.
 */
package world.dragon.jmx;

import java.io.IOException;
import java.lang.management.ThreadInfo;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;

import javax.management.ObjectName;
import javax.management.remote.JMXServiceURL;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.CommonConfigure;
import world.dragon.util.InetUtil;
import world.dragon.util.param.CommonDataSheet;

public final class JMXUtil {
    static {
        // Registers the timeout setting, with default 1000, before the socket factory below can
        // read it.
        CommonConfigure.regist("jmx.client.socket.factory.create.timeout",
                "1000", "jmx.client.socket.factory.create.timeout.desc");
    }

    /**
     * The timeout is read from configuration on every createSocket call, so a changed setting
     * applies to the next socket.
     */
    private static final RMIClientSocketFactory socketFactory = new RMIClientSocketFactory() {
        public final Socket createSocket(String host, int port)
                throws IOException {
            return InetUtil
                    .createSocket(
                            host,
                            port,
                            CommonConfigure
                                    .getInteger("jmx.client.socket.factory.create.timeout"));
        }
    };

    static final String[] LOCAL_INDEXES = { "localhost", "127.0.0.1", "0.0.0.0" };

    public static final JMXServiceURL createServiceURL(final String host,
            final int port, final String mountPoint) {
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            buffer.append("/jndi/rmi://");
            buffer.append(host);
            buffer.append(':');
            buffer.append(String.valueOf(port));
            buffer.append('/');
            buffer.append(mountPoint);
            return new JMXServiceURL("rmi", host, port, buffer.toString());
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage(
                    "create.jmx.service.url.error", host, String.valueOf(port),
                    mountPoint), thw);
            return null;
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    /**
     * Listing the registry is the probe. Any failure yields null despite the throws clause, and a
     * reachable registry is returned.
     */
    public static final Registry checkRegistryList(final String host,
            final int port) throws Exception {
        try {
            final Registry registry = LocateRegistry.getRegistry(host, port,
                    socketFactory);
            registry.list();
            return registry;
        } catch (Throwable thw) {
            return null;
        }
    }

    /**
     * Same lookup as checkRegistryList, but failures propagate to the caller.
     */
    public static final String[] getRmiRegistryList(final String host,
            final int port) throws Exception {
        final Registry registry = LocateRegistry.getRegistry(host, port,
                socketFactory);
        return registry.list();
    }

    /**
     * Produces one record per ThreadInfo, in the order of the 13 headers; stackTrace holds the
     * StackTraceElement array itself. Any failure, such as a null element, is logged, the partial
     * sheet closed and the error filtered, giving null.
     */
    public static final CommonDataSheet filterThreadInfo(
            final ThreadInfo[] infos) {
        CommonDataSheet sheet = null;
        try {
            sheet = new CommonDataSheet();
            sheet
                    .setHeaders(new String[] { "threadName", "threadId",
                            "blockedTime", "blockedCount", "waitedTime",
                            "waitedCount", "lockName", "lockOwnerId",
                            "lockOwnerName", "inNative", "suspended",
                            "threadState", "stackTrace" });
            for (final ThreadInfo info : infos) {
                sheet.addRecords(new Object[] { info.getThreadName(),
                        info.getThreadId(), info.getBlockedTime(),
                        info.getBlockedCount(), info.getWaitedTime(),
                        info.getWaitedCount(), info.getLockName(),
                        info.getLockOwnerId(), info.getLockOwnerName(),
                        info.isInNative(), info.isSuspended(),
                        String.valueOf(info.getThreadState()),
                        info.getStackTrace() });
            }
            return sheet;
        } catch (Throwable thw) {
            CommonLogGW.error("thread.info.filter.error", thw);
            ObjectFinalizer.close(sheet);
            ExceptionGW.filterThrowable("thread.info.filter.error", thw);
            return null;
        } 
    }

    /**
     * With robust true a parse failure is reported through ExceptionGW; with false it is silent.
     * Either way a failed parse gives null.
     */
    public static final ObjectName parseObjectName(String name, boolean robust){
        try {
            return ObjectName.getInstance(name);
        } catch (Throwable thw) {
            if(robust)
                ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("jmx.parse.object.name.error", name), thw);
            return null;
        }
    }

    /**
     * Classifies every throwable, including null, as a connection error.
     */
    public static final boolean isConnectionError(Throwable thw){
        return true;
    }
    
}
