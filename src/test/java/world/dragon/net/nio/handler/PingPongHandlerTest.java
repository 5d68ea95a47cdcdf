/*
 * Runs a text-line acceptor and connector on loopback whose handlers turn session activity into
 * network events, with a PingPongHandler receiving them. A client that names itself with
 * OK:client1 is pinged by check(); the echo clears the pending ping and writes a log line; bye
 * closes the session. In finally, the handler is removed from the broadcast broker and both
 * services are disposed.
 */
package world.dragon.net.nio.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IoSession;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.net.nio.IoHandlerExtAdapter;
import world.dragon.net.nio.codec.SequencialCodecFilter;
import world.dragon.net.nio.codec.TextLineCodec;
import world.dragon.net.nio.transport.SocketAcceptorImpl;
import world.dragon.net.nio.transport.SocketConnectorImpl;

public class PingPongHandlerTest {

	/** a handler that turns its session events into network events, as one loaded with event=true */
	static final class EventHandler extends IoHandlerExtAdapter {
		EventHandler() {
			this.event = true;
		}

		@Override
		protected void fire(int type, IoSession session, Object arg) {
		}
	}

	static final void textLines(IoService service) {
		SequencialCodecFilter codec = new SequencialCodecFilter();
		codec.setCodec(new TextLineCodec("UTF-8"));
		service.getFilterChain().addLast("codec", codec);
		service.setHandler(new EventHandler());
	}

	/** a named session is pinged, the echo comes back and is logged; "bye" ends the session */
	@Test
	public void pingEchoAndBye() throws Throwable {
		LibraryStart.start();
		SocketAcceptorImpl acceptor = new SocketAcceptorImpl();
		SocketConnectorImpl connector = new SocketConnectorImpl();
		PingPongHandler handler = new PingPongHandler(10L, 0L);
		StringWriter log = new StringWriter();
		try {
			handler.setEchoLog(false);
			handler.setLoggingInterval(0);
			// Log output goes to a StringWriter so that the test can read it once the echo has
			// arrived.
			handler.setWriter(new BufferedWriter(log));
			textLines(acceptor);
			textLines(connector);
			acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
			ConnectFuture future = connector.connect(acceptor.getLocalAddress());
			IoSession client = future.awaitUninterruptibly().getSession();
			client.write("OK:client1");
			IoSession named = null;
			// Waits up to 100 rounds of 20 ms for the server session that the handler has named
			// client1. Only one session is managed, so named ends up set to it once the name
			// appears.
			for (int i = 0; i < 100 && named == null; i++, Thread.sleep(20)) {
				for (IoSession elm : acceptor.getManagedSessions().values()) {
					named = "client1".equals(elm.getAttribute(PingPongHandler.KEY_NAME)) ? elm : null;
				}
			}
			// check() marks the session with KEY_PING_SEND; the client's echo clears the mark and
			// appends a line to the log.
			handler.check();
			assertTrue(named.getAttribute(PingPongHandler.KEY_PING_SEND) != null);
			for (int i = 0; i < 100 && log.toString().length() == 0; i++) {
				Thread.sleep(20);
			}
			assertNull(named.getAttribute(PingPongHandler.KEY_PING_SEND));
			assertTrue(log.toString(), log.toString().startsWith("1\t1/1\t"));
			client.write("bye");
			// bye makes the server close the session, after which no managed session remains.
			assertTrue(named.getCloseFuture().awaitUninterruptibly(5000));
			assertEquals(0, acceptor.getManagedSessionCount());
		} finally {
			BroadcastEventBroker.getInstance().removeMessageListener(handler);
			connector.dispose(true);
			acceptor.dispose(true);
		}
	}
}
