/*
 * JMX interface registered under the data-source name prefix followed by "lookup"; it returns a
 * connection picked by a name.
 */
package world.dragon.service.jmx;

import java.sql.Connection;

import javax.management.ObjectName;

import world.dragon.jmx.JMXUtil;

public interface DataSourceFinderMBean {
	public final static ObjectName BEAN_NAME = JMXUtil.parseObjectName(
			DataSourceServiceMBean.BEAN_NAME_PREFIX.concat("lookup"), true);
	public Connection getConnection(String name)throws Exception;
}
