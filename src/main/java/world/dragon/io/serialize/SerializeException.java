/*
 * Unchecked exception carrying a message, thrown by digesters whose json output is unsupported.
 */
package world.dragon.io.serialize;

public final class SerializeException extends RuntimeException {

	private static final long serialVersionUID = -4761719386281728969L;

	public SerializeException(String msg) {
		super(msg);
	}
}
