/*
 * Combines MINA's SocketAcceptor with IoServiceEx and adds no members of its own.
 */
package world.dragon.net.nio;

import org.apache.mina.transport.socket.SocketAcceptor;

public interface SocketAcceptorEx extends SocketAcceptor, IoServiceEx {

}
