/*
 * Unchecked exception that carries an IoSession, which only this package can read because there is
 * no getter.
 */
package world.dragon.net.nio;

import org.apache.mina.core.session.IoSession;

public final class SessionCloseException extends RuntimeException {
	private static final long serialVersionUID = 6015923396401953003L;
	final IoSession session;
	
	public SessionCloseException(IoSession session){this.session = session;}
}
