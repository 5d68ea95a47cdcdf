/*
 * Starts the echo server from NioConnectorTest and drives a ServiceChannel's connector while its
 * only address is removed and added again. Replies take the form echo, message and charset joined
 * by colons.
 */
package world.dragon.service.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.SocketAddress;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.net.nio.AvailableConnectionExhaustedException;
import world.dragon.net.nio.NioConnectorTest;
import world.dragon.net.nio.SocketAcceptorEx;

public class ServiceChannelTest {

	/** a channel connects its addresses on start, drops a removed one, takes an added one */
	@Test
	public void channelAddresses() throws Exception {
		LibraryStart.start();
		SocketAcceptorEx server = NioConnectorTest.startServer();
		SocketAddress address = server.getLocalAddress();
		ServiceChannel channel = new ServiceChannel("UTF-8", new SocketAddress[] { address }, 5000L);
		try {
			channel.start();
			assertEquals("echo:one:UTF-8", channel.connector.request("one", 5000L));
			// With its only address removed, a request fails with
			// AvailableConnectionExhaustedException within the 1000 ms timeout.
			channel.removeSoketAddress(address);
			try {
				channel.connector.request("none", 1000L);
				fail();
			} catch (AvailableConnectionExhaustedException expected) {
			}
			// Adding the address back makes the connector usable again.
			channel.addSocketAddress(address);
			assertEquals("echo:two:UTF-8", channel.connector.request("two", 5000L));
		} finally {
			channel.stop();
			// Runs in finally so the server is disposed even when an assertion fails.
			server.dispose(true);
		}
	}
}
