/*
 * Records the usage of one memory area. Built from a MemoryUsage, it holds init, used, committed
 * and max under the ResourceConstant keys. Built from a Throwable, it holds only the name and the
 * error under KEY_GENERATE_ERROR. Both forms carry a name, so a reader can tell the two apart by
 * which keys are present.
 */
package world.dragon.jmx.resource;

import java.lang.management.MemoryUsage;

import world.dragon.util.AttrBaseModel;

public final class MemoryUsageInfo extends AttrBaseModel implements ResourceConstant {

	private static final long serialVersionUID = -1749457536652482660L;

	public static final String KEY_GENERATE_ERROR = "KEY_GENERATE_ERROR";

	public MemoryUsageInfo() {
	}

	public MemoryUsageInfo(String name, MemoryUsage usage) {
		setAttribute(KEY_NAME, name);
		setAttribute(KEY_INIT, usage.getInit());
		setAttribute(KEY_USED, usage.getUsed());
		setAttribute(KEY_COMMITTED, usage.getCommitted());
		// MemoryUsage reports -1 for max when the maximum is undefined, and that value is stored
		// as is.
		setAttribute(KEY_MAX, usage.getMax());
	}

	public MemoryUsageInfo(String name, Throwable usage) {
		setAttribute(KEY_NAME, name);
		setAttribute(KEY_GENERATE_ERROR, usage);
	}
}
