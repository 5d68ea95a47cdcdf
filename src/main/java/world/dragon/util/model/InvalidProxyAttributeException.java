/*
 * Thrown by AttributeEntry and by ModelEntry.checkUpdate for bad annotations, unknown keys or
 * unfit values.
 */
package world.dragon.util.model;

/**
 * プロキシAttributeの設定に問題がある場合に投げられます。
 * 
 */
public final class InvalidProxyAttributeException extends RuntimeException {
	private static final long serialVersionUID = -8525136582741223494L;

	public InvalidProxyAttributeException(String message) {
		super(message);
	}
}
