/*
 * JMX interface under one fixed object name that invokes a named method on a named controller with
 * a typed argument.
 */
package world.dragon.service.jmx;

import javax.management.ObjectName;

import world.dragon.jmx.JMXUtil;

public interface Open4GLSeviceMBean {
	public final static ObjectName BEAN_NAME = JMXUtil.parseObjectName("service.open4gl:agent=master", true);
	public Object invoke(String controllerName,String methodName,String parameterType,String type,Object arg);

}
