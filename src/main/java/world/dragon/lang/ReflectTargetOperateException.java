/*
 * Unchecked exception that keeps its cause together with the reflective member, an instance and a
 * further object. Only the member has a getter, and the other two fields are package-visible.
 */
package world.dragon.lang;

import java.lang.reflect.AccessibleObject;

public final class ReflectTargetOperateException extends RuntimeException {
	final AccessibleObject accessible;
	final Object instance;
	final Object object;

	public ReflectTargetOperateException(String message, AccessibleObject accessible, Object instance, Object object, Throwable cause) {
		super(message, cause);
		this.accessible = accessible;
		this.instance = instance;
		this.object = object;
	}

	public final AccessibleObject getAccessibleObject() {
		return accessible;
	}

	private static final long serialVersionUID = -2105529793149463065L;

}
