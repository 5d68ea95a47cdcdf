/*
 * Starts one JMX connector server over RMI on a loopback port for the whole class. It holds a
 * ResourceMonitor registered under ResourceDelegateMBean.BEAN_NAME in a private MBeanServer, and
 * the tests drive it through the library's client classes: JMXUtil, JMXConnectionDelegator and
 * JMXConnectAdapter. They read the MBean's info, attributes and operation, bind an MBean locally
 * through a JMXEvent, and check that unknown MBeans, unknown servers and refused ports raise
 * errors. stopServer tears the server and registry down after all tests end.
 */
package world.dragon.jmx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.jmx.resource.MemoryPoolInfo;
import world.dragon.jmx.resource.MemoryStatus;
import world.dragon.jmx.resource.MemorySummaryInfo;
import world.dragon.jmx.resource.MemoryUsageInfo;
import world.dragon.jmx.resource.ResourceConstant;
import world.dragon.jmx.resource.ResourceDelegateMBean;
import world.dragon.jmx.resource.ResourceMonitor;
import world.dragon.jmx.resource.RuntimeInfo;
import world.dragon.jmx.resource.ThreadStatus;
import world.dragon.jmx.resource.ThreadTraceInfo;
import world.dragon.stubs.BpelJmxStubServer;

public class JMXClientTest {
	/**
	 * Shared by every test of the class; all three are set once by startServer.
	 */
	static Registry registry;
	static JMXConnectorServer server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		LibraryStart.start();
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		port = BpelJmxStubServer.freePort();
		// The same socket factory serves the registry and, through env below, the connector
		// server, so both listen through BpelJmxStubServer.LoopbackSockets.
		BpelJmxStubServer.LoopbackSockets sockets = new BpelJmxStubServer.LoopbackSockets();
		// A null client socket factory leaves clients on default sockets; only the server side
		// uses the loopback factory.
		registry = LocateRegistry.createRegistry(port, null, sockets);
		// newMBeanServer makes a server that the factory keeps no reference to, separate from the
		// platform MBean server.
		MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
		mbeanServer.registerMBean(new ResourceMonitor(null), ResourceDelegateMBean.BEAN_NAME);
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets);
		// The jndi form of the URL binds the connector in the registry at this port under the name
		// jmxrmi, which is the single name testJmxClient then lists.
		server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:" + port
				+ "/jmxrmi"), env, mbeanServer);
		server.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Either field may be null if startServer failed part way.
		if (server != null) {
			server.stop();
		}
		if (registry != null) {
			// Passing true unexports the registry even while calls are in progress, which frees
			// its port.
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}

	/** the JMX client reads a library MBean of a JMX RMI server. */
	@Test
	public void testJmxClient() throws Throwable {
		assertArrayEquals(new String[] { "jmxrmi" }, JMXUtil.getRmiRegistryList("127.0.0.1", port));
		// The delegator takes host, port and binding name as one "host:port/name" string.
		JMXConnectionDelegator delegator = JMXConnectionDelegator.create("127.0.0.1:" + port + "/jmxrmi", getClass().getClassLoader());
		try {
			assertTrue(delegator.connect(false));
			assertTrue(delegator.isRegisteredMBean(ResourceDelegateMBean.BEAN_NAME));
			ResourceDelegateMBean bean = delegator.lookupMBean(ResourceDelegateMBean.BEAN_NAME, ResourceDelegateMBean.class);
			// The server runs in this JVM, so the remote runtime name equals the local one.
			assertEquals(ManagementFactory.getRuntimeMXBean().getName(), bean.getRuntimeInfo().getStringAttribute(RuntimeInfo.KEY_NAME));
		} finally {
			delegator.close();
		}
		JMXConnectAdapter adapter = new JMXConnectAdapter("127.0.0.1", port, "jmxrmi", getClass().getClassLoader());
		try {
			ResourceDelegateMBean bean = adapter.createMBean("system:type=Resource", ResourceDelegateMBean.class);
			assertNotNull(bean.getRuntimeInfo().getAttribute(RuntimeInfo.KEY_VM_NAME));
		} finally {
			// Closing the adapter's connector directly ends its connection.
			adapter.connector.close();
		}
	}

	/** the library's MBean as a JMX client sees it: info, attribute lists, operations. */
	@Test
	public void testLibraryMBean() throws Throwable {
		JMXConnectionDelegator delegator = JMXConnectionDelegator.create("127.0.0.1:" + port + "/jmxrmi", getClass().getClassLoader());
		try {
			assertTrue(delegator.connect(false));
			MBeanServerConnection connection = delegator.getConnection();
			MBeanInfo info = connection.getMBeanInfo(ResourceDelegateMBean.BEAN_NAME);
			TreeSet<String> names = new TreeSet<String>();
			for (MBeanAttributeInfo attr : info.getAttributes()) {
				// Every attribute must be readable and none writable.
				assertTrue(attr.isReadable() && !attr.isWritable());
				names.add(attr.getName());
			}
			// The names go into a TreeSet, so the check does not depend on the order in which the
			// info lists them.
			assertEquals("[MemoryInfo, MemoryPoolInfo, MemorySummary, RuntimeInfo, ThreadStatus]", names.toString());
			MBeanOperationInfo[] operations = info.getOperations();
			assertEquals(1, operations.length);
			assertEquals("getThreadInfo", operations[0].getName());
			assertEquals("long", operations[0].getSignature()[0].getType());
			// The info a client receives equals the info MBeanInfoContext holds for
			// ResourceMonitor, and a new monitor answers that same cached object.
			assertEquals(info, MBeanInfoContext.getContext().getInstance(ResourceMonitor.class));
			assertSame(MBeanInfoContext.getContext().getInstance(ResourceMonitor.class), new ResourceMonitor(null).getMBeanInfo());

			// The unknown name is left out of the result rather than failing the call, and the
			// other two keep the requested order.
			AttributeList list = connection.getAttributes(ResourceDelegateMBean.BEAN_NAME, new String[] { "RuntimeInfo", "Unknown", "MemorySummary" });
			assertEquals(2, list.size());
			assertEquals("RuntimeInfo", list.asList().get(0).getName());
			assertTrue(list.asList().get(1).getValue() instanceof MemorySummaryInfo[]);
			AttributeList set = new AttributeList();
			set.add(new Attribute("RuntimeInfo", null));
			// The reply holds one entry for the one attribute sent.
			assertEquals(1, connection.setAttributes(ResourceDelegateMBean.BEAN_NAME, set).size());

			ResourceDelegateMBean bean = delegator.lookupMBean(ResourceDelegateMBean.BEAN_NAME, ResourceDelegateMBean.class);
			assertNotNull(bean.getThreadInfo(Thread.currentThread().getId()));
		} finally {
			delegator.close();
		}

		ObjectName name = ObjectName.getInstance("test:type=Local");
		ResourceMonitor local = new ResourceMonitor(null);
		// Firing a TYPE_BIND_MBEAN event with a domain service name, an object name and an
		// instance registers that instance with LocalMBeanServerContext. Both lookups below then
		// answer the very same object, by object name or by service name plus name string.
		JMXEvent event = new JMXEvent(JMXEvent.TYPE_BIND_MBEAN);
		event.setAttribute(JMXEvent.KEY_DOMAIN_SERVICE_NAME, "host");
		event.setAttribute(JMXEvent.KEY_OBJECT_NAME, name);
		event.setAttribute(JMXEvent.KEY_MBEAN_INSTANCE, local);
		LocalMBeanServerContext context = LocalMBeanServerContext.getContext();
		JMXEvent.fire(event);
		assertTrue(local == context.lookupLocalMBean(name, ResourceDelegateMBean.class));
		assertTrue(local == context.lookupLocalMXBean("host", "test:type=Local", ResourceDelegateMBean.class));
	}

	/** all five attributes of the library's MBean read through the JMX connector. */
	@Test
	public void testAttributesThroughJmxConnector() throws Throwable {
		JMXConnectionDelegator delegator = JMXConnectionDelegator.create("127.0.0.1:" + port + "/jmxrmi", getClass().getClassLoader());
		try {
			assertTrue(delegator.connect(false));
			// The list follows the requested order, so index 1 is MemoryInfo, 2 is MemoryPoolInfo
			// and 3 is ThreadStatus.
			List<Attribute> list = delegator.getConnection().getAttributes(ResourceDelegateMBean.BEAN_NAME,
					new String[] { "RuntimeInfo", "MemoryInfo", "MemoryPoolInfo", "ThreadStatus", "MemorySummary" }).asList();
			assertEquals(5, list.size());
			MemoryUsageInfo heap = ((MemoryStatus) list.get(1).getValue()).getTypedAttribute(MemoryStatus.KEY_HEAP_USAGE, MemoryUsageInfo.class);
			assertTrue(heap.getNumericAttribute(ResourceConstant.KEY_USED).longValue() > 0);
			assertTrue(((MemoryPoolInfo[]) list.get(2).getValue()).length > 0);
			List<?> threads = ((ThreadStatus) list.get(3).getValue()).getTypedAttribute(ThreadStatus.KEY_CURRENT_LIST, List.class);
			assertTrue(threads.get(0) instanceof ThreadTraceInfo);
		} finally {
			delegator.close();
		}
	}

	/** Unknown MBeans and refused connections are reported, not hidden. */
	@Test
	public void testErrors() throws Throwable {
		JMXConnectionDelegator delegator = JMXConnectionDelegator.create("127.0.0.1:" + port + "/jmxrmi", getClass().getClassLoader());
		try {
			delegator.lookupMBean(ObjectName.getInstance("system:type=Unknown"), ResourceDelegateMBean.class);
			fail("unknown MBean");
		} catch (RuntimeException expected) {
			// The RuntimeException message names the ObjectName that was not found.
			assertTrue(expected.getMessage().contains("system:type=Unknown"));
		} finally {
			delegator.close();
		}

		// Nothing is expected to listen on this port, so every attempt on it must fail. The
		// registry check answers null, connect answers false, and the lookup and the adapter
		// throw.
		int closed = BpelJmxStubServer.freePort();
		assertNull(JMXUtil.checkRegistryList("127.0.0.1", closed));
		JMXConnectionDelegator refused = JMXConnectionDelegator.create("127.0.0.1:" + closed + "/jmxrmi", getClass().getClassLoader());
		assertFalse(refused.connect(false));
		try {
			refused.lookupMBean(ResourceDelegateMBean.BEAN_NAME, ResourceDelegateMBean.class);
			fail("connection refused");
		} catch (RuntimeException expected) {
		}
		try {
			new JMXConnectAdapter("127.0.0.1", closed, "jmxrmi", getClass().getClassLoader());
			fail("connection refused");
		} catch (IOException expected) {
		}
		try {
			// An unknown domain service name raises a RuntimeException instead of answering null.
			LocalMBeanServerContext.getContext().lookupLocalMXBean("no-such-server", "test:type=Local", Object.class);
			fail("unknown server");
		} catch (RuntimeException expected) {
		}
	}
}
