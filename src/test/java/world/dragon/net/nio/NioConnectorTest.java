/*
 * Runs the library's MINA-based server on a loopback port chosen by the system and drives
 * NioConnector against it. The cases are request and reply, broadcast to a subscriber,
 * NioConnectorDelegator, an unknown message type, a timeout, and a closed server. setUp starts a
 * fresh server before each test and tearDown disposes it, so each test gets its own port. The
 * String processor puts echo:, the message and the session's charset attribute into the
 * write-request attribute; for messages starting with sleep: it first sleeps.
 */
package world.dragon.net.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.net.nio.codec.GZIPCompressStreamMapper;
import world.dragon.net.nio.codec.SequencialCodecFilter;
import world.dragon.net.nio.codec.SizeIndexObjectCodec;
import world.dragon.net.nio.handler.MessageTypeIoHandler;
import world.dragon.net.nio.object.ControlMessageProcessor;
import world.dragon.net.nio.transaction.TransactionRequestProcessor;
import world.dragon.net.nio.transaction.TransactionTimeoutException;
import world.dragon.net.nio.transport.SocketAcceptorImpl;

public class NioConnectorTest {

	/** the library's own server side: object frames, dispatch by message type, an echo for strings */
	public static final SocketAcceptorEx startServer() throws Exception {
		SocketAcceptorEx acceptor = new SocketAcceptorImpl();
		SequencialCodecFilter codec = new SequencialCodecFilter();
		codec.setCodec(new SizeIndexObjectCodec());
		codec.addStreamMapper(new GZIPCompressStreamMapper());
		acceptor.getFilterChain().addLast("codec", codec);
		acceptor.setHandler(new MessageTypeIoHandler());
		// Processors are registered for transaction requests, control messages and String; a
		// message of any other type finds none.
		acceptor.getMessageProcessorContext().regist(new TransactionRequestProcessor());
		acceptor.getMessageProcessorContext().regist(new ControlMessageProcessor());
		acceptor.getMessageProcessorContext().regist(new MessageProcessor<String>(String.class) {
			@Override
			public boolean handle(IoSession session, String message) {
				if (message.startsWith("sleep:")) {
					try {
						// substring(6) skips the sleep: prefix, so sleep:4000 sleeps for 4000 ms.
						Thread.sleep(Long.parseLong(message.substring(6)));
					} catch (InterruptedException e) {
					}
				}
				session.setAttribute(WRITE_REQUEST_OBJECT, "echo:" + message + ":" + session.getAttribute(ChannelConstant.KEY_SESSION_CHARSET));
				return true;
			}
		});
		// Port 0 lets the system pick a free port, which the tests read back through
		// getLocalAddress.
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		return acceptor;
	}

	SocketAcceptorEx server;
	InetSocketAddress address;

	@Before
	public void setUp() throws Exception {
		LibraryStart.start();
		server = startServer();
		address = server.getLocalAddress();
	}

	@After
	public void tearDown() {
		server.dispose(true);
	}

	/** connect, request (after the charset request), broadcast to a subscriber, the delegator, stop */
	@Test
	public void requestOverLoopback() throws Exception {
		final LinkedBlockingQueue<Object> arrived = new LinkedBlockingQueue<Object>();
		NioConnector.Subscriber subscriber = new NioConnector.Subscriber("j36") {
			@Override
			protected void arrive(Object message) {
				if (message instanceof String) { // transaction responses arrive too
					arrived.add(message);
				}
			}
		};
		// The charset given here is what the server sees as the session charset, hence EUC-KR in
		// every echo; the delegator's connector shows UTF-8.
		NioConnector connector = new NioConnector("EUC-KR");
		try {
			connector.start();
			connector.subscribe(subscriber);
			connector.connect("127.0.0.1", address.getPort());
			assertEquals("echo:hello:EUC-KR", connector.request("hello", 5000));
			assertEquals("echo:second:EUC-KR", connector.request("second", 5000));
			// broadcast has no reply call; its echo comes back to the subscriber as an ordinary
			// message and is polled from the queue with a time limit.
			connector.broadcast("news");
			assertEquals("echo:news:EUC-KR", arrived.poll(5, TimeUnit.SECONDS));
		} finally {
			connector.stop();
		}
		// the delegator starts the connector it makes (else every send fails)
		NioConnectorDelegator.create("j36", address);
		try {
			assertEquals("echo:via:UTF-8", NioConnectorDelegator.send("j36", "via", 5000));
		} finally {
			NioConnectorDelegator.disconnect("j36", address);
		}
	}

	/** an unknown message type gets the error as its reply; a slow reply times out; a closed server exhausts */
	@Test
	public void errorPaths() throws Exception {
		NioConnector connector = new NioConnector();
		try {
			connector.start();
			connector.connect("127.0.0.1", address.getPort());
			long start = System.currentTimeMillis();
			// No processor handles an Integer, so the error comes back as the reply well before
			// the 4000 ms timeout, as the 3000 ms check confirms.
			Object reply = connector.request(Integer.valueOf(7), 4000);
			assertTrue(String.valueOf(reply), String.valueOf(reply).contains("cannot.find.valid.processor"));
			assertTrue(System.currentTimeMillis() - start < 3000);
			try {
				// The server sleeps 4000 ms, well past the 300 ms timeout, so the request throws
				// TransactionTimeoutException.
				connector.request("sleep:4000", 300);
				fail();
			} catch (TransactionTimeoutException expected) {
			}
			// the idle check ends the timed-out transaction: its per-request filter leaves the session
			IoSession session = connector.sessions.getValueByIndex(0);
			boolean pending = true;
			// Polls up to 60 times at 50 ms intervals, about 3 s, until no filter named
			// TransactionRequest. is left in the chain.
			for (int i = 0; i < 60 && pending; i++, Thread.sleep(50)) {
				pending = session.getFilterChain().toString().contains("TransactionRequest.");
			}
			assertFalse(pending);
			// With the server gone, the next request ends in a RuntimeException.
			server.dispose(true);
			try {
				connector.request("gone", 500);
				fail();
			} catch (RuntimeException expected) {
			}
		} finally {
			connector.stop();
		}
	}
}
