/*
 * Runs Connector against a LogicStubServer started fresh for each test. setUp points the IP, PORT
 * and CHARSET settings at it. From these, ThreadSharedConnectorContext builds one Connector per
 * thread and keeps it as a ThreadAttribute under KEY_CONNECTOR. tearDown removes and stops this
 * thread's connector, stops the server and clears the settings, so no test sees another's
 * connector or configuration. The stub server records each command it receives, and tests compare
 * that record with the calls they made.
 */
package world.dragon.service.bpel.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.lang.ThreadAttribute;
import world.dragon.stubs.LogicStubServer;
import world.dragon.util.CommonConfigure;
import world.dragon.util.param.CommonRequest;
import world.dragon.util.param.CommonResponse;
import world.dragon.util.param.RequestInvokeException;

public class ConnectorTest {
	LogicStubServer server;

	@Before
	public void setUp() throws Exception {
		LibraryStart.start();
		// Port 0 lets the server bind any free port; getPort supplies the port actually bound for
		// the PORT setting.
		server = new LogicStubServer(0);
		CommonConfigure.setProperty("IP", "127.0.0.1");
		CommonConfigure.setProperty("PORT", String.valueOf(server.getPort()));
		CommonConfigure.setProperty("CHARSET", "EUC-KR");
	}

	@After
	public void tearDown() {
		// removeAttribute detaches the connector and returns it in one call. It is null when a
		// test never asked for one, so stop is guarded.
		Connector connector = (Connector) ThreadAttribute.removeAttribute(ThreadSharedConnectorContext.KEY_CONNECTOR);
		if (connector != null) {
			connector.stop();
		}
		server.stop();
		CommonConfigure.setProperty("IP", null);
		CommonConfigure.setProperty("PORT", null);
		CommonConfigure.setProperty("CHARSET", null);
	}

	static CommonRequest request(int qty) {
		CommonRequest request = new CommonRequest();
		// The qty entry comes back as the last column of the response sheet.
		request.getMap().put("qty", qty);
		return request;
	}

	/** the thread's shared connector, made from the IP/PORT/CHARSET settings, runs a logic in a transaction. */
	@Test
	public void sharedConnectorRequest() throws Exception {
		Connector connector = ThreadSharedConnectorContext.getContext().connector();
		// A second call on the same thread returns the same instance rather than a new connection.
		assertSame(connector, ThreadSharedConnectorContext.getContext().connector());
		connector.begin();
		CommonResponse response = connector.request("orders.find", request(3));
		// The response echoes the context, the logic id, the configured charset and the
		// parameters, which shows the settings reached the request.
		assertEquals(Arrays.asList("CONTEXT", "ID", "CHARSET", "qty"), response.getSheet().getHeaders());
		assertArrayEquals(new Object[] { "jdbc-bpel-process", "orders.find", "EUC-KR", 3 }, response.getSheet().getRecords().get(0));
		connector.commit();
		// Three entries for the three calls begin, request and commit. The middle one names the
		// context and the logic id.
		assertEquals(Arrays.asList("2:/", "0:jdbc-bpel-process/orders.find", "3:/"), server.getReceived());
	}

	/** ping delivers the logic server's ping command. */
	@Test
	public void pingSendsPingCommand() {
		ThreadSharedConnectorContext.getContext().connector().ping();
		assertEquals(Arrays.asList("5:/"), server.getReceived());
	}

	@Test
	public void errorsAndExpiredThreads() throws Throwable {
		Connector connector = ThreadSharedConnectorContext.getContext().connector();
		try {
			// An error answer from the server is thrown to the caller as RequestInvokeException.
			connector.request("batch", "error", request(1));
			fail("error answer");
		} catch (RequestInvokeException expected) {
			assertEquals("stand-in error for batch/error", expected.getMessage());
		}
		// This form takes context, id, payload and timeout, and returns the server's answer as is.
		assertEquals("ctx/echo:plain", connector.request("ctx", "echo", "plain", 5000));

		// the connector of a finished thread is stopped and dropped by the next check
		final Connector[] made = new Connector[1];
		Thread thread = new Thread() {
			public void run() {
				made[0] = ThreadSharedConnectorContext.getContext().connector();
			}
		};
		thread.start();
		// join makes sure the other thread has ended before the check runs.
		thread.join();
		assertNotSame(connector, made[0]);
		// execute finds connectors whose threads have ended and stops and drops them. The
		// assertions show the other thread's entry gone and this thread's kept.
		ThreadSharedConnectorContext.getContext().execute();
		assertNull(ThreadAttribute.getTypedAttribute(thread.getId(), ThreadSharedConnectorContext.KEY_CONNECTOR, null, Connector.class));
		assertSame(connector, ThreadAttribute.getTypedAttribute(ThreadSharedConnectorContext.KEY_CONNECTOR, Connector.class));
		try {
			// The dropped connector was stopped, so using it throws.
			made[0].request("orders.find", request(1));
			fail("stopped connector");
		} catch (RuntimeException expected) {
		}
	}
}
