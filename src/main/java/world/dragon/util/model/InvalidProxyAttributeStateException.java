/*
 * Thrown by DefaultInvocationHandler when a list or map attribute is null, or a list index is too
 * large.
 */
package world.dragon.util.model;

/**
 * プロキシ属性が不正な状態だったときに投げられます。
 */
public final class InvalidProxyAttributeStateException extends
			RuntimeException {
	private static final long serialVersionUID = 5803103438874996406L;

	public InvalidProxyAttributeStateException(String message) {
		super(message);
	}
}
