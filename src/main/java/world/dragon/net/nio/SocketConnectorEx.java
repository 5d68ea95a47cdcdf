/*
 * Combines MINA's SocketConnector with IoServiceEx. NioConnector holds its connector through this
 * type.
 */
package world.dragon.net.nio;

import org.apache.mina.transport.socket.SocketConnector;

public interface SocketConnectorEx extends SocketConnector, IoServiceEx {
	
}
