/*
 * Holds the attributes of one memory pool MBean, read through JMXAttributeModel from the given
 * connection and object name. The key strings are the exact JMX attribute names of a platform
 * memory pool bean, such as "Usage" and "PeakUsage". This differs from the "KEY_" style used by
 * the sibling models. ResourceMonitor reads the usage, peak usage and collection usage keys from
 * instances of this class and expects MemoryUsageInfo values.
 */
package world.dragon.jmx.resource;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import world.dragon.jmx.JMXAttributeModel;

public final class MemoryPoolInfo extends JMXAttributeModel {

	private static final long serialVersionUID = -2845128475881256211L;

	public static final String KEY_POOL_NAME = "Name";

	public static final String KEY_MEMORY_TYPE = "Type";

	public static final String KEY_PEAK_USAGE = "PeakUsage";

	public static final String KEY_USAGE = "Usage";

	public static final String KEY_USAGE_THRESHOLD = "UsageThreshold";

	public static final String KEY_USAGE_THRESHOLD_COUNT = "UsageThresholdCount";

	public static final String KEY_USAGE_THRESHOLD_EXCEEDED = "UsageThresholdExceeded";

	public static final String KEY_USAGE_THRESHOLD_SUPPORTED = "UsageThresholdSupported";

	public static final String KEY_COLLECTION_USAGE = "CollectionUsage";

	public static final String KEY_COLLECTION_USAGE_THRESHOLD = "CollectionUsageThreshold";

	public static final String KEY_COLLECTION_USAGE_THRESHOLD_COUNT = "CollectionUsageThresholdCount";

	public static final String KEY_COLLECTION_USAGE_THRESHOLD_SUPPORTED = "CollectionUsageThresholdSupported";

	public static final String KEY_COLLECTION_USAGE_THRESHOLD_EXCEEDED = "CollectionUsageThresholdExceeded";

	/**
	 * ResourceMonitor passes the pool's "name" key property as baseName, and the connection
	 * matching the connector it was built with.
	 */
	public MemoryPoolInfo(MBeanServerConnection connection, ObjectName oName, String baseName) throws Exception {
		super(connection, oName, baseName);
	}
}
