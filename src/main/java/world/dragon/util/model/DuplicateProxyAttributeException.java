/*
 * Thrown by ModelEntry when two fields across a model's interfaces match by field, name or
 * case-insensitive value.
 */
package world.dragon.util.model;

/**
 * 同じ名前の属性名が定義されている場合、または同じ値のタグが定義されている場合に投げられます。
 */
public final class DuplicateProxyAttributeException extends RuntimeException {
	private static final long serialVersionUID = 7819445878622761839L;

	public DuplicateProxyAttributeException(String message) {
		super(message);
	}
}
