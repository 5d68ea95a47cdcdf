/*
 * Declares two hooks for each MBean: one supplies notification listeners for an ObjectName, and
 * the other receives an ObjectName with its proxy for setup.
 */
package world.dragon.jmx;

import javax.management.NotificationListener;
import javax.management.ObjectName;

public interface JMXConnectionDelegateBroker
{
  public abstract NotificationListener[] getNotificationListener(ObjectName oName);
  
  public abstract void initializeMBeanProxy(ObjectName oName, Object proxy);
}
