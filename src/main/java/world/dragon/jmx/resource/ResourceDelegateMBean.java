/*
 * The management interface that ResourceMonitor implements, listing the resource snapshots it
 * serves. Every getter may throw any Throwable. BEAN_NAME, the object name "system:type=Resource",
 * is parsed once when the interface is first initialized.
 */
package world.dragon.jmx.resource;

import javax.management.ObjectName;

import world.dragon.jmx.JMXUtil;

public interface ResourceDelegateMBean {

	public static final ObjectName BEAN_NAME = JMXUtil.parseObjectName("system:type=Resource", true);

	/**
	 * ResourceMonitor returns heap and non-heap entries first, followed by three entries for each
	 * memory pool.
	 */
	public MemorySummaryInfo[] getMemorySummary() throws Throwable;

	public RuntimeInfo getRuntimeInfo() throws Throwable;

	public MemoryStatus getMemoryInfo() throws Throwable;

	public MemoryPoolInfo[] getMemoryPoolInfo() throws Throwable;

	public ThreadStatus getThreadStatus() throws Throwable;

	/**
	 * @param id
	 *            the thread id
	 * @return the stack trace of the thread
	 */
	public StackTraceElement[] getThreadInfo(long id) throws Throwable;
}
