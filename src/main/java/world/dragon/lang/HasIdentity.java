/*
 * Exposes a string identifier through a single getId method.
 */
package world.dragon.lang;

/**
 * 有唯一编号的实例
 *
 */
public interface HasIdentity {

	public String getId();
}
