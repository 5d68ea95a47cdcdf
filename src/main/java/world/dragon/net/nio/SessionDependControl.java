/*
 * Single-method callback that receives an IoSession to dispose of.
 */
package world.dragon.net.nio;

import org.apache.mina.core.session.IoSession;

public interface SessionDependControl {
	void dispose(IoSession session);
}
