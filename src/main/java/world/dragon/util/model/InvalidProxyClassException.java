/*
 * Unchecked exception that carries a message only, with no cause attached.
 */
package world.dragon.util.model;

/**
 * プロキシ対象のクラス自身に問題がある場合に投げられます。
 * 
 */
public final class InvalidProxyClassException extends RuntimeException {
	private static final long serialVersionUID = 1139002236791445019L;

	public InvalidProxyClassException(String message) {
		super(message);
	}
}
