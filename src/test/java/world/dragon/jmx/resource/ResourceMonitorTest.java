/*
 * Takes a snapshot of the running JVM through a ResourceMonitor built without a connector. It
 * checks the runtime name, heap use, memory pools, threads and one thread's trace.
 */
package world.dragon.jmx.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;

import org.junit.Test;

import world.dragon.LibraryStart;

public class ResourceMonitorTest {

	/** the local JVM snapshot (no connector). */
	@Test
	public void testLocalSnapshot() throws Throwable {
		LibraryStart.start();
		ResourceMonitor monitor = new ResourceMonitor(null);
		assertTrue(monitor.canRunnable());
		assertEquals(ManagementFactory.getRuntimeMXBean().getName(), monitor.getRuntimeInfo().getStringAttribute(RuntimeInfo.KEY_NAME));
		MemoryUsageInfo heap = monitor.getMemoryInfo().getTypedAttribute(MemoryStatus.KEY_HEAP_USAGE, MemoryUsageInfo.class);
		assertTrue(heap.getNumericAttribute(ResourceConstant.KEY_USED).longValue() > 0);
		assertTrue(monitor.getMemoryPoolInfo().length > 0);
		// The summary holds two entries plus three per memory pool; with four pools that is 2 + 3
		// * 4 = 14 entries.
		assertEquals(2 + 3 * monitor.getMemoryPoolInfo().length, monitor.getMemorySummary().length);
		List<?> threads = monitor.getThreadStatus().getTypedAttribute(ThreadStatus.KEY_CURRENT_LIST, List.class);
		assertTrue(threads.size() > 0);
		assertTrue(monitor.getThreadInfo(Thread.currentThread().getId()).length > 0);
	}
}
