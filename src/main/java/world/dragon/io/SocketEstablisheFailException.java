/*
 * Unchecked exception for a failed connection, carrying the target socket address and the
 * underlying cause.
 */
package world.dragon.io;

import java.net.SocketAddress;

public final class SocketEstablisheFailException extends RuntimeException {

	private static final long serialVersionUID = 3596153245804263877L;

	final SocketAddress address;

	public SocketEstablisheFailException(SocketAddress addr, Throwable cause) {
		// A null addr fails here, because its toString builds the message.
		super("connect for:" + addr.toString(), cause);
		this.address = addr;
	}

	public final SocketAddress getAddress() {
		return address;
	}

}
