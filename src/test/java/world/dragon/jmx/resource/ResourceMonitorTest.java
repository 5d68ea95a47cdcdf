package world.dragon.jmx.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.jmx.JMXConnectionDelegator;
import world.dragon.stubs.BpelJmxStubServer;

public class ResourceMonitorTest {

	/** J43: the local JVM snapshot (no connector). */
	@Test
	public void testLocalSnapshot() throws Throwable {
		LibraryStart.start();
		ResourceMonitor monitor = new ResourceMonitor(null);
		assertTrue(monitor.canRunnable());
		assertEquals(ManagementFactory.getRuntimeMXBean().getName(), monitor.getRuntimeInfo().getStringAttribute(RuntimeInfo.KEY_NAME));
		MemoryUsageInfo heap = monitor.getMemoryInfo().getTypedAttribute(MemoryStatus.KEY_HEAP_USAGE, MemoryUsageInfo.class);
		assertTrue(heap.getNumericAttribute(ResourceConstant.KEY_USED).longValue() > 0);
		assertTrue(monitor.getMemoryPoolInfo().length > 0);
		assertEquals(2 + 3 * monitor.getMemoryPoolInfo().length, monitor.getMemorySummary().length);
		List<?> threads = monitor.getThreadStatus().getTypedAttribute(ThreadStatus.KEY_CURRENT_LIST, List.class);
		assertTrue(threads.size() > 0);
		assertTrue(monitor.getThreadInfo(Thread.currentThread().getId()).length > 0);
	}

	/** J43: all five attributes read through a JMX RMI connector. */
	@Test
	public void testAttributesThroughJmxConnector() throws Throwable {
		LibraryStart.start();
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		int port = BpelJmxStubServer.freePort();
		BpelJmxStubServer.LoopbackSockets sockets = new BpelJmxStubServer.LoopbackSockets();
		Registry registry = LocateRegistry.createRegistry(port, null, sockets);
		MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
		mbeanServer.registerMBean(new ResourceMonitor(null), ResourceDelegateMBean.BEAN_NAME);
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1/jndi/rmi://127.0.0.1:"
				+ port + "/jmxrmi"), Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets), mbeanServer);
		server.start();
		JMXConnectionDelegator delegator = JMXConnectionDelegator.create("127.0.0.1:" + port + "/jmxrmi", getClass().getClassLoader());
		try {
			assertTrue(delegator.connect(false));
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
			server.stop();
			UnicastRemoteObject.unexportObject(registry, true);
		}
	}
}
