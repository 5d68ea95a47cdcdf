/*
 * Exercises socket connectors against two in-process stub servers named A and B and one port where
 * nothing listens. setUp starts both stubs on free ports with the KSC5601 charset. It finds a free
 * port and closes it, so connections there are refused, and saves the global digest charset for
 * tearDown to restore. The BioConnector tests check replies, error replies, commit and the refusal
 * of unexpected classes. The MultiConnector tests check failover, reuse of one connection,
 * cloning, and that a sub-connection in use stays open.
 */
package world.dragon.service.bpel.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InvalidClassException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.io.serialize.IDigester;
import world.dragon.stubs.BpelSocketStubServer;
import world.dragon.util.param.CommonRequest;
import world.dragon.util.param.CommonResponse;

public class SocketConnectorTest {
	BpelSocketStubServer a;
	BpelSocketStubServer b;
	/**
	 * A port bound briefly and released, so a connection attempt to it is refused.
	 */
	int dead;
	String charset;

	@Before
	public void setUp() throws Exception {
		LibraryStart.start();
		// The digest charset is global, so it is restored in tearDown to keep a change from
		// reaching later tests.
		charset = IDigester.getDigestCharset();
		a = new BpelSocketStubServer(0, "A", "KSC5601");
		b = new BpelSocketStubServer(0, "B", "KSC5601");
		ServerSocket socket = new ServerSocket(0);
		dead = socket.getLocalPort();
		socket.close();
	}

	@After
	public void tearDown() {
		a.stop();
		b.stop();
		IDigester.assignDigestCharset(charset);
	}

	/**
	 * Builds a request with a single qty parameter; the stub echoes it back as the third column of
	 * its reply.
	 */
	static CommonRequest request(Object qty) {
		CommonRequest request = new CommonRequest();
		request.getMap().put("qty", qty);
		return request;
	}

	/**
	 * Polls up to 100 times, 20 ms apart, until the stub has logged size messages, because the
	 * stub may log after the client call returns. It returns the list even when it falls short, so
	 * the assertion shows what did arrive.
	 */
	static List<String> received(BpelSocketStubServer server, int size) throws InterruptedException {
		for (int i = 0; i < 100 && server.getReceived().size() < size; i++) {
			Thread.sleep(20);
		}
		return server.getReceived();
	}

	/** a BioConnector asks the server in its charset, commits and says goodbye. */
	@Test
	public void bioConnectorRequest() throws Exception {
		BioConnector connector = new BioConnector("127.0.0.1", a.getPort());
		try {
			assertTrue(connector.connect());
			// The reply sheet holds the answering server's name, the requested id and the qty that
			// was sent.
			CommonResponse response = connector.request("주문.find", request(3));
			assertEquals(Arrays.asList("SERVER", "ID", "qty"), response.getSheet().getHeaders());
			assertArrayEquals(new Object[] { "A", "주문.find", 3 }, response.getSheet().getRecords().get(0));
			// A request named error comes back as a response carrying an error message, not as a
			// thrown exception.
			assertEquals("stand-in error for error", connector.request("error", request(1)).getErrorMessage().getMessage());
			connector.commit();
		} finally {
			connector.close();
		}
		// connect sends ping, each request sends its id, and commit and close add commit and
		// goodbye, in that order.
		assertEquals(Arrays.asList("ping", "주문.find", "error", "commit", "goodbye"), received(a, 5));
	}

	/** a response holding a class outside the response's packages is refused, not read. */
	@Test
	public void responseOfAnotherClassRefused() throws Exception {
		BioConnector connector = new BioConnector("127.0.0.1", a.getPort());
		try {
			assertTrue(connector.connect());
			// The File is sent as qty and echoed back. Reading the reply refuses its class with an
			// InvalidClassException, wrapped in a RuntimeException.
			connector.request("find", request(new File("x")));
			fail("a java.io.File in the response");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof InvalidClassException);
		} finally {
			connector.close();
		}
	}

	@Test
	public void multiConnectorFailsOverAndClones() throws Exception {
		MultiConnector multi = new MultiConnector();
		MultiConnector clone = null;
		MultiConnector none = new MultiConnector();
		try {
			multi.setServer("127.0.0.1", a.getPort(), "KSC5601");
			multi.setServer("127.0.0.1", b.getPort(), "KSC5601");
			// tried first, refused
			multi.setServer("127.0.0.1", dead, "KSC5601");
			// After the refused port, the request is answered by A, and B stays untouched, as
			// checked after the finally block.
			assertEquals("A", multi.request("find", request(1)).getSheet().getRecords().get(0)[0]);
			assertEquals(2, multi.request("find", request(2)).getSheet().getRecords().get(0)[2]);
			// one connection served both requests
			assertEquals(Arrays.asList("ping", "find", "find"), a.getReceived());

			// The clone keeps the server list and answers from A; it is closed separately in
			// finally.
			clone = (MultiConnector) multi.getClone();
			assertEquals("A", clone.request("find", request(3)).getSheet().getRecords().get(0)[0]);

			// This connector's only server is the refused port, so the request has nowhere to go
			// and throws.
			none.setServer("127.0.0.1", dead, "KSC5601");
			try {
				none.request("find", request(4));
				fail("no server to connect to");
			} catch (RuntimeException expected) {
			}
		} finally {
			multi.close();
			if (clone != null) {
				clone.close();
			}
			none.close();
		}
		// None of the three connectors ever contacted B.
		assertTrue(b.getReceived().isEmpty());
	}

	/** a sub-connection kept busy through a MultiConnector is not closed at its idle limit. */
	@Test
	public void multiConnectorKeepsBusySubConnection() throws Exception {
		MultiConnector multi = new MultiConnector();
		StringBuilder servers = new StringBuilder();
		try {
			for (BpelSocketStubServer server : new BpelSocketStubServer[] { a, b }) {
				BioConnector sub = new BioConnector("127.0.0.1", server.getPort(), "KSC5601");
				// The idle limit is 1000 ms and requests come every 300 ms over about 2.4 s. If
				// the idle timer were not reset by use, B would be closed and a later request
				// would show an A in the result.
				sub.setIdleTimeout(1000);
				multi.setServer(sub);
			}
			for (int i = 0; i < 8; i++) {
				servers.append(multi.request("find", request(i)).getSheet().getRecords().get(0)[0]);
				Thread.sleep(300);
			}
		} finally {
			multi.close();
		}
		assertEquals("BBBBBBBB", servers.toString());
	}
}
