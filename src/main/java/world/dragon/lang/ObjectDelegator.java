/*
 * Wraps any object as a PermanentInstance, so ObjectFinalizer._finalize leaves the wrapper alone.
 */
package world.dragon.lang;

public final class ObjectDelegator implements PermanentInstance {
	final Object obj;

	public ObjectDelegator(Object obj) {
		super();
		this.obj = obj;
	}

	public final Object getObj() {
		return obj;
	}
}
