/*
 * Exposes an identifier, a name and a description as strings.
 */
package world.dragon.lang;

/**
 * 有唯一号的对象
 *
 */
public interface Identity {

	public String getId();


	public String getName();


	public String getDesc();


}
