/*
 * JMX interface for one connection source: it hands out connections, with or without a timeout,
 * reports its type and name, counts idle, active and total connections, and takes an idle limit
 * through truncateBuffer.
 */
package world.dragon.service.jmx;

import java.sql.Connection;

/**
 * 
 * 封装数据库连接的获取服务，可得到不同数据库的连接
 *
 *
 */
public interface DataSourceServiceMBean{
	public static final String BEAN_NAME_PREFIX = "service.datasource:agent=";
	public Connection getConnection()throws Exception;
	public Connection getConnection(long timeout)throws Exception;
	
	public int getConnectionType();
	public String getConnectionName();
	
	public int getNumIdle();
	public int getNumActive();
	public int getNumTotal();
	public void truncateBuffer(int maxIdle);
}
