/*
 * Unchecked exception that wraps a cause together with the IoSession it belongs to, which
 * getSession() returns.
 */
package world.dragon.net.nio;

import org.apache.mina.core.session.IoSession;

public final class SessionRaiseErrorException extends RuntimeException {
	private static final long serialVersionUID = 4525016872693889101L;
	final IoSession session;

	public SessionRaiseErrorException(IoSession session, Throwable cause){
		super(cause);
		this.session = session;
	}
	
	public final IoSession getSession(){return this.session;}
}
