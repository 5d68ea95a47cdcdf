/*
 * Holds the shared attribute keys for memory usage records; each key's value is its own constant
 * name.
 */
package world.dragon.jmx.resource;

public interface ResourceConstant {

	public static final String KEY_NAME = "KEY_NAME";

	public static final String KEY_INIT = "KEY_INIT";

	public static final String KEY_USED = "KEY_USED";

	public static final String KEY_COMMITTED = "KEY_COMMITTED";

	public static final String KEY_MAX = "KEY_MAX";
}
