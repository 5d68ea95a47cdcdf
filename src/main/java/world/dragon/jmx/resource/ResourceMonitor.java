/*
 * Implements ResourceDelegateMBean by reading the platform MXBeans. It reads from the local JVM
 * when the connector is null, and otherwise through proxies created on the connector's remote
 * connection. The runtime snapshot and the memory and thread proxies are created lazily and cached
 * in fields. They are dropped when a disconnect event for this connector arrives, so the next
 * getter builds them again. The constructor registers the event listener and finalize removes it.
 * JMX attribute reads, through StandardMBeanAdapter, map names to the getters without regard to
 * case, and writes are ignored.
 */
package world.dragon.jmx.resource;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListener;
import world.dragon.jmx.StandardMBeanAdapter;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.service.bpel.connector.MBeanConnector;
import world.dragon.service.bpel.connector.MBeanConnectorEvent;

public final class ResourceMonitor extends StandardMBeanAdapter implements ResourceDelegateMBean {

	/**
	 * Null means the local JVM is monitored.
	 */
	final MBeanConnector connector;

	MemoryMXBean memoryBean = null;

	RuntimeInfo runtimeInfo = null;

	ThreadMXBean tmbean = null;

	/**
	 * Set together with tmbean and passed to each ThreadStatus.
	 */
	boolean timeSupport;

	/**
	 * Kept in a field so that finalize can remove the same listener instance it registered.
	 */
	private final BroadcastEventListener listenerConnector = new MBeanConnectorEvent.Listener() {
		@Override
		protected final void fire(MBeanConnectorEvent event) {
			eventConnectorEvent(event);
		}
	};

	private final void eventConnectorEvent(MBeanConnectorEvent event) {
		// Skips events with no connector attribute and events for other connectors; the check
		// compares identity, not equality.
		MBeanConnector eventConnector = event.getTypedAttribute("KEY_CONNECTOR_INSTANCE", MBeanConnector.class);
		if (eventConnector == null) {
			return;
		}
		if (eventConnector != connector) {
			return;
		}
		switch (event.getType()) {
		// Type 3 calls actionConnect, which does nothing, so proxies are made by the next getter;
		// types 4 and 5 drop the cached objects.
		case 3:
			actionConnect();
			break;
		case 4:
		case 5:
			actionDisconnect();
			break;
		default:
			break;
		}
	}

	private final void actionConnect() {
	}

	private final void actionDisconnect() {
		// memoryPoolNameList is not cleared here, so the pool names found earlier are reused after
		// a reconnect.
		runtimeInfo = null;
		tmbean = null;
		memoryBean = null;
	}

	public ResourceMonitor(MBeanConnector connector) {
		this.connector = connector;
		BroadcastEventBroker.getInstance().registMessageListener(listenerConnector);
	}

	@Override
	protected final void finalize() throws Throwable {
		super.finalize();
		BroadcastEventBroker.getInstance().removeMessageListener(listenerConnector);
	}

	public final boolean canRunnable() {
		// True when there is no connector or no inner connector; otherwise it returns whatever
		// connect(false) reports.
		return connector == null || connector.getConnector() == null ? true : connector.getConnector().connect(false);
	}

	@Override
	protected final Object _getAttribute(String attribute) throws Throwable {
		// Matching ignores case, so "memoryinfo" reaches getMemoryInfo. An unknown name throws
		// AttributeNotFoundException, which the adapter rethrows without wrapping.
		if (attribute.equalsIgnoreCase("RuntimeInfo")) {
			return getRuntimeInfo();
		} else if (attribute.equalsIgnoreCase("MemoryInfo")) {
			return getMemoryInfo();
		} else if (attribute.equalsIgnoreCase("MemoryPoolInfo")) {
			return getMemoryPoolInfo();
		} else if (attribute.equalsIgnoreCase("ThreadStatus")) {
			return getThreadStatus();
		} else if (attribute.equalsIgnoreCase("MemorySummary")) {
			return getMemorySummary();
		}
		throw new AttributeNotFoundException(attribute);
	}

	@Override
	protected final void _setAttribute(String attribute, Object value) throws Throwable {
	}

	public final RuntimeInfo getRuntimeInfo() throws Throwable {
		// The whole snapshot is cached, so values such as uptime stay at what the first call saw
		// until a disconnect clears the field.
		if (runtimeInfo == null) {
			RuntimeMXBean runtimeBean = null;
			try {
				runtimeBean = connector == null ? ManagementFactory.getRuntimeMXBean() : connector.getConnector().newPlatformMXBeanProxy(
						"java.lang:type=Runtime", RuntimeMXBean.class);
			} catch (Throwable thw) {
				// Logged and rethrown; runtimeInfo stays null, so the next call tries again.
				CommonLogGW.error("generate.runtime.bean.info.error", thw);
				throw thw;
			}
			runtimeInfo = new RuntimeInfo(runtimeBean);
		}
		return runtimeInfo;
	}

	public final MemorySummaryInfo[] getMemorySummary() throws Throwable {
		List<MemorySummaryInfo> list = null;
		try {
			// The list comes from ResourceContext and is handed back in finally whether the method
			// returns or throws.
			list = ResourceContext.getList();
			// heap and none heap;
			MemoryStatus status = getMemoryInfo();
			// Order: heap, non-heap, then usage, peak and collection usage for each pool; two
			// pools give 2 + 3 × 2 = 8 entries.
			MemoryUsageInfo heap = status.getTypedAttribute(MemoryStatus.KEY_HEAP_USAGE, MemoryUsageInfo.class);
			MemorySummaryInfo heapInfo = new MemorySummaryInfo(heap);
			list.add(heapInfo);
			MemoryUsageInfo heap1 = status.getTypedAttribute(MemoryStatus.KEY_NONE_HEAP_USAGE, MemoryUsageInfo.class);
			MemorySummaryInfo heapInfo1 = new MemorySummaryInfo(heap1);
			list.add(heapInfo1);
			// the memory pool info.
			MemoryPoolInfo[] pools = getMemoryPoolInfo();
			for (MemoryPoolInfo info : pools) {
				// usage
				MemoryUsageInfo heap2 = info.getTypedAttribute(MemoryPoolInfo.KEY_USAGE, MemoryUsageInfo.class);
				MemorySummaryInfo heapInfo2 = new MemorySummaryInfo(heap2);
				list.add(heapInfo2);
				MemoryUsageInfo heap3 = info.getTypedAttribute(MemoryPoolInfo.KEY_PEAK_USAGE, MemoryUsageInfo.class);
				MemorySummaryInfo heapInfo3 = new MemorySummaryInfo(heap3);
				list.add(heapInfo3);
				MemoryUsageInfo heap4 = info.getTypedAttribute(MemoryPoolInfo.KEY_COLLECTION_USAGE, MemoryUsageInfo.class);
				MemorySummaryInfo heapInfo4 = new MemorySummaryInfo(heap4);
				list.add(heapInfo4);
			}
			// The array is copied out before finally recycles the list.
			return list.toArray(new MemorySummaryInfo[list.size()]);
		} finally {
			ResourceContext.recycleList(list);
		}
	}

	public final MemoryStatus getMemoryInfo() throws Throwable {
		// Only the proxy is cached; a new MemoryStatus is built on every call, so its readings are
		// current.
		if (memoryBean == null) {
			try {
				memoryBean = connector == null ? ManagementFactory.getMemoryMXBean() : connector.getConnector().newPlatformMXBeanProxy(
						"java.lang:type=Memory", MemoryMXBean.class);
			} catch (Throwable thw) {
				memoryBean = null;
				CommonLogGW.error("generate.memory.info.error", thw);
				// The field stays null, so a later call retries the lookup.
				throw thw;
			}
		}
		MemoryStatus status = new MemoryStatus(memoryBean);
		return status;
	}

	/**
	 * Filled on the first getMemoryPoolInfo call and reused afterwards.
	 */
	final ArrayList<ObjectName> memoryPoolNameList = new ArrayList<ObjectName>();

	public final MemoryPoolInfo[] getMemoryPoolInfo() throws Throwable {
		// An empty list triggers a query; if the query fails or finds no pools, the next call
		// queries again.
		if (memoryPoolNameList.size() == 0) {
			try {
				MBeanServerConnection connection = connector == null ? ManagementFactory.getPlatformMBeanServer() : connector.getConnector()
						.getConnection();
				// Appending ",*" to "java.lang:type=MemoryPool" forms a pattern that matches every
				// memory pool bean.
				Set<ObjectName> set = connection.queryNames(ObjectName.getInstance(ManagementFactory.MEMORY_POOL_MXBEAN_DOMAIN_TYPE.concat(",*")),
						null);
				for (ObjectName objName : set) {
					memoryPoolNameList.add(objName);
				}
			} catch (Throwable thw) {
				// Unlike the other getters, this failure is logged and not thrown; the method then
				// returns an empty array.
				memoryPoolNameList.clear();
				CommonLogGW.error("generate.memory.pool.list.error", thw);
			}
		}
		ArrayList<MemoryPoolInfo> info = new ArrayList<MemoryPoolInfo>();
		for (ObjectName beanName : memoryPoolNameList) {
			String poolName = beanName.getKeyProperty("name");
			info.add(new MemoryPoolInfo(connector == null ? ManagementFactory.getPlatformMBeanServer() : connector.getConnector()
					.getConnection(), beanName, poolName));
		}
		return info.toArray(new MemoryPoolInfo[info.size()]);
	}

	private final void checkThreadMbean() throws Throwable {
		if (tmbean == null) {
			try {
				tmbean = connector == null ? ManagementFactory.getThreadMXBean() : connector.getConnector().newPlatformMXBeanProxy(
						"java.lang:type=Threading", ThreadMXBean.class);
				// CPU time is enabled only when supported, and the setting goes to the monitored
				// JVM's bean.
				timeSupport = tmbean.isThreadCpuTimeSupported();
				tmbean.setThreadCpuTimeEnabled(timeSupport);
			} catch (Throwable thw) {
				// The field is reset so that the next call retries.
				tmbean = null;
				CommonLogGW.error("generate.memory.info.error", thw);
				throw thw;
			}
		}
	}

	public final ThreadStatus getThreadStatus() throws Throwable {
		checkThreadMbean();
		return new ThreadStatus(tmbean, timeSupport);
	}

	public final StackTraceElement[] getThreadInfo(long id) throws Throwable {
		checkThreadMbean();
		// A depth of Integer.MAX_VALUE asks for the full stack; id must name a live thread,
		// because ThreadMXBean returns null otherwise.
		ThreadInfo deepInfo = tmbean.getThreadInfo(id, Integer.MAX_VALUE);
		return deepInfo.getStackTrace();
	}
}
