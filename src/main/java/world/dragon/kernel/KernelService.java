/*
 * Contract for a service node in a tree. Each service has a parent and registered children found
 * by URN, a numeric lifecycle status driven through boot, start, stop and destroy hooks,
 * descriptive name fields, and attributes read and updated by key. It can also produce a
 * KernelServiceReference snapshot of itself. Enumeration hands services to a
 * KernelServiceEnumerator callback, and shared context is reached through getRootContext.
 */
package world.dragon.kernel;

import java.util.List;

public interface KernelService
{
    /**
     * Status codes step by tens in lifecycle order; the two failure codes sit just below the
     * following stage, 29 under STOP and 39 under DESTROY, and an update change is 100.
     */
    public final static int STATUS_CREATE = 0;
    public final static int STATUS_BOOT = 10;
    public final static int STATUS_START = 20;
    public final static int STATUS_START_FAIL = 29;
    public final static int STATUS_STOP = 30;
    public final static int STATUS_STOP_FAIL = 39;
    public final static int STATUS_DESTROY = 40;
    public final static int STATUS_REMOVE = 50;
    public final static int STATUS_UPDATE_CHANGE = 100;

    public final static int EVENT_SERVICE_NAME_CHANGED = 0;

    /**
     * Prebuilt class arrays of the type setChildTypes takes: one empty and one holding
     * KernelService itself.
     */
    public final static Class<? extends KernelService> NULL_CHILDREN[] = new Class[]{};
    public final static Class<? extends KernelService> ALL_CHILDREN[] = new Class[]{KernelService.class};

    public KernelServiceContextInf getRootContext();
    public boolean isRootService();

    public int getStatus();
    public String getStatusName();
    KernelServiceReference getReference(boolean getChildren);

    public void setParentService(final KernelService serviceInf);
    public KernelService getParentService();
    public String getServiceURN();

    public String getServiceName();
    public String getServiceDesc();
    public String getServiceKeyword();
    public String getServiceNote();
    public int getServiceNumber();            

    public KernelService getChildService(String serviceURN);
    public <T extends KernelService>T getChildService(String serviceURN, Class<T> type);
    public void registChildService(final KernelService serviceInf);
    public void setChildTypes(Class<? extends KernelService>[] childTypes);
    public void reorganizeChildService(final KernelService childService);
    public void removeChildService(final KernelService childService);
    public List getChildServices();

    /**
     * Both key-based attribute calls declare Exception, so callers must handle whatever the
     * implementation raises.
     */
    public void updateAttribute(final String key, Object newValue) throws Exception;
    public Object getAttribute(final String key) throws Exception;

    public void enumerate(final KernelServiceEnumerator enumerator);

    /**
     * apply change attribute.
     */
    public void applyChangeAttribute();

    /**
     * boot hook handle.
     */
    public void boot();

    /**
     * start hook handle.
     */
    public void start();
    
    /**
     * stop hook handle.
     */
    public void stop();             
    
    /**
     * destroy hook handle.
     */
    public void destroy();
    
    /**
     * if startOnRegist is true, the service automatically executes the start() method.
     */
    public boolean isStartOnRegist();

    public void fireAttributeChanged();
}
