/*
 * Lets an object supply its own JSON text, which JSONSerializer appends as it is.
 */
package world.dragon.util.json;

public interface JSONString {
	public String toJSONString();
}
