/*
 * Opens a JMX connection over RMI, found through JNDI, as soon as it is constructed, and builds
 * MBean proxies from that connection. The environment map holds the given class loader under both
 * the provider loader key and the default loader key. The map is kept so that a reconnect uses the
 * same settings. When proxy creation throws, the connector is closed, connected again and the call
 * retried once; a second failure propagates.
 */
package world.dragon.jmx;

import java.net.MalformedURLException;
import java.util.Map;

import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import world.dragon.util.ArrayMap;

public class JMXConnectAdapter
{
	
	final String host;
	
	final int port;
	
	final String uri;
	
	final JMXServiceURL url;
	
	final String desc;
	
	final Map<String, Object> env;

	JMXConnector connector = null;
	
	/**
	 * 
	 * @param loader 文档说的好，该参数必须递送 <code>"jmx.remote.protocol.provider.class.loader"</code>所指定类， 
	 * 它的 classloader
	 * 
	 * @throws Exception 没载成功连接 
	 */
	public JMXConnectAdapter(String host, int port, String uri, ClassLoader loader) throws Exception
	{
		super();
		
		this.host = host;
		this.port = port;
		this.uri = uri;
		
		// For uri "jmxrmi", host "h" and port 9999, the description is "jmxrmi@h:9999".
		this.desc = uri.concat("@").concat(host).concat(":").concat(String.valueOf(port));
		
		this.url = createServiceURL(host, port, uri);
		
		this.env = new ArrayMap<>();
		
		env.put("jmx.remote.protocol.provider.class.loader", loader);
		env.put("jmx.remote.default.class.loader", loader);
		
		connector = JMXConnectorFactory.connect(url, env);
	}

	public final <T> T createMBean(String sName, Class<T> type) throws Throwable
	{
		return createMBean(new ObjectName(sName), type);
	}
	
	public final <T> T createMBean(ObjectName oName, Class<T> type) throws Throwable
	{
		try
		{
			return createInvokerMBean(oName, type);
		}
		catch (Throwable thw)
		{
			// 连接可能已失效，重连后再试一次
			thw.printStackTrace();
			connector.close();
			// If the new connect throws, connector stays null.
			connector = null;
			connector = JMXConnectorFactory.connect(url, env);
			return createInvokerMBean(oName, type);
		}
		
	}

	private final <T> T createInvokerMBean(ObjectName oName, Class<T> type) throws Throwable
	{
		// Passing false means the proxy does not implement NotificationEmitter.
		return MBeanServerInvocationHandler.newProxyInstance(connector.getMBeanServerConnection(),
					oName, type, false);
	}
	
	/**
	 * 创建jmx的连接地址
	 */
	static final JMXServiceURL createServiceURL(String host, int port, String mountPoint) throws MalformedURLException
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("/jndi/rmi://");

		buffer.append(host);
		buffer.append(':');
		buffer.append(String.valueOf(port));
		buffer.append('/');

		buffer.append(mountPoint);
		
		return new JMXServiceURL("rmi", host, port, buffer.toString());//$NON-NLS-1$
	}



}
