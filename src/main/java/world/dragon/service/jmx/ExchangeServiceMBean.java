/*
 * JMX interface that finds or expires authentication data by id and opens a connection from two
 * addresses and credentials.
 */
package world.dragon.service.jmx;

public interface ExchangeServiceMBean {
	public static final String BEAN_NAME_PREFIX = "service.exchange:agent=";
	public String[] findAuthInfo(String id);
	public void expireAuthInfo(String id);
	
	public boolean connect(String ip,String ip2,String user,String password);
}
