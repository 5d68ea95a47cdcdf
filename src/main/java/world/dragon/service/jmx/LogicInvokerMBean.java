/*
 * JMX interface that invokes a named service of a given type, either with one input object or with
 * a map of named inputs that returns a map.
 */
package world.dragon.service.jmx;

import java.util.Map;

import javax.management.ObjectName;

import world.dragon.jmx.JMXUtil;

public interface LogicInvokerMBean {
	public static final String BEAN_NAME_PREFIX = "service.bpel.invoker:agent=";
	public static final String LOCAL_BEAN_NAME = "local";
	/**
	 * Fixed object name of the local invoker: the prefix followed by "local".
	 */
	public final static ObjectName BEAN_NAME = JMXUtil.parseObjectName(BEAN_NAME_PREFIX.concat(LOCAL_BEAN_NAME), true);
	
	public Object invokeSingle(String type,String serviceName,Object input);
	public Map<String, Object> invokeCombine(String type,String serviceName,Map<String, Object> input);
}
