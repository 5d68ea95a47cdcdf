/*
 * Keeps an in-process registry of MBean instances grouped by server name, filled from
 * TYPE_BIND_MBEAN events on the broadcast broker. The single context is created and subscribed on
 * the first getContext call, so beans bound before then are not recorded. Lookups go either to one
 * named server, with null meaning the platform key, or across all servers. Results are converted
 * to the requested type.
 */
package world.dragon.jmx;

import javax.management.ObjectName;

import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.DebugEchoEvent;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;
import world.dragon.util.Descripter;
import world.dragon.util.TypeConvertUtil;

public final class LocalMBeanServerContext extends
        JMXEvent.Listener implements JMXServiceConstant{

    private static LocalMBeanServerContext context = null;
    
    /**
     * Synchronized so that only one context is created and registered with the broker.
     */
    public static final synchronized LocalMBeanServerContext getContext(){
        if(context==null){
            context = new LocalMBeanServerContext();
            BroadcastEventBroker.getInstance().registMessageListener(context);
        }
        return context;
    }
    
    /**
     * Maps each server name to its ObjectName-to-bean map. Every access to this outer map holds
     * its monitor.
     */
    private final ArrayMap<String, ArrayMap<ObjectName, Object>> serverMap = new ArrayMap<String, ArrayMap<ObjectName,Object>>();
    
    private LocalMBeanServerContext(){
    }
    
    /**
     * Parses with robust reporting, so a bad name is reported through ExceptionGW before the
     * lookup.
     */
    public final <T> T lookupLocalMXBean(final String serverName, final String objectName, final Class<T> type){
        return lookupLocalMXBean(serverName, JMXUtil.parseObjectName(objectName, true), type);
    }
    
    /**
     * Never creates a server entry: a missing server is reported and gives null. A missing bean
     * passes null on to TypeConvertUtil.
     */
    public final <T> T lookupLocalMXBean(String serverName, ObjectName objectName, Class<T> type) {
        final ArrayMap<ObjectName, Object> server = lookupServerMap(serverName, false);
        if(server==null){
            ExceptionGW.filterMessage("cannot find target server", new String[]{serverName});
            return null;
        }
        final Object obj = server.get(objectName);
        return TypeConvertUtil.convert(obj, type, true);
        
    }

    /**
     * Scans servers in index order and returns the first bean bound under the name, so an
     * ObjectName present on two servers resolves to the lower index.
     */
    public final <T> T lookupLocalMBean(ObjectName name, Class<T> type) {
        synchronized (serverMap) {
            for(int i=0,length = serverMap.size(); i<length; i++){
                ArrayMap<ObjectName, Object> map = serverMap.getValueByIndex(i);
                final Object obj = map.get(name);
                if(obj!=null)
                    return TypeConvertUtil.convert(obj, type, true);
            }
            return null;
        }
    }
    
    /**
     * A null server name maps to PLATFORM_MBEAN_SERVER_NAME. With create false a missing server
     * gives null; with true an empty map is added and returned.
     */
    private final ArrayMap<ObjectName, Object> lookupServerMap(String serverName, boolean create){
        synchronized (serverMap) {
            String key = serverName == null ? PLATFORM_MBEAN_SERVER_NAME : serverName;
            ArrayMap<ObjectName, Object> server = serverMap.get(key);
            if(server!=null||!create)
                return server;
            server = new ArrayMap<ObjectName, Object>();
            serverMap.put(key, server);
            return server;
        }
    }
    
    /**
     * Only TYPE_BIND_MBEAN is handled, and other types are ignored. The bean is stored under its
     * ObjectName in its server's map, which is created on demand, after an optional debug echo of
     * the binding.
     */
    @Override
    protected final void fire(JMXEvent event) {
        switch(event.getType()){
            case JMXEvent.TYPE_BIND_MBEAN:
                JMXEvent evt = (JMXEvent)event;
                String sName = evt.getStringAttribute(JMXEvent.KEY_DOMAIN_SERVICE_NAME);
                ObjectName oName = evt.getTypedAttribute(JMXEvent.KEY_OBJECT_NAME, ObjectName.class);
                Object    bean = evt.getAttribute(JMXEvent.KEY_MBEAN_INSTANCE);
                ArrayMap<ObjectName, Object> server = lookupServerMap(sName, true);
                if(DebugEchoEvent.isEnable())
                    DebugEchoEvent.fire(ResourceContext.getBundledMessage("regist.local.bean", Descripter.makeDescription(oName), Descripter.makeDescription(bean)));
                server.put(oName, bean);
                break;
        }
    }

}
