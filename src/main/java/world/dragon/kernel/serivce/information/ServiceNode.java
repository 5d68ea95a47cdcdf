/*
 * Serializable base for service description nodes. It holds a name, URI and description that only
 * a subclass constructor can set, since there are no setters; the getters are final, so subclasses
 * cannot change what they return.
 */
package world.dragon.kernel.serivce.information;

import java.io.Serializable;

public abstract class ServiceNode implements Serializable {
	private static final long serialVersionUID = -2791222285226412921L;
	private String name;
	private String uri;
	private String desc;

	protected ServiceNode(String name, String uri, String desc) {
		this.name = name;
		this.uri = uri;
		this.desc = desc;
	}

	public final String getName() {
		return name;
	}

	public final String getUri() {
		return uri;
	}	

	public final String getDesc() {
		return desc;
	}	
}
