/*
 * Drives a RequestResponseFilter on a MINA DummySession. Requests are written down the chain and
 * responses are fired in as inbound strings. The Inspector turns each string into a request id and
 * a response type. The filter's monitor ends requests whose time has run out, and closing the
 * session ends the ones still waiting. The handler records what the filter lets through, so its
 * list shows both routed responses and unrelated messages.
 */
package world.dragon.net.nio.reqres;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.Test;

import world.dragon.LibraryStart;

public class RequestResponseFilterTest {

	/** messages "id:type:text" answer the request of that id */
	static final class Inspector implements ResponseInspector {
		@Override
		public Object getRequestId(Object message) {
			// Only a three-field "id:type:text" string gets an id. Anything else, such as "plain",
			// yields null, and the test expects such a message to reach the handler unchanged.
			String[] parts = String.valueOf(message).split(":");
			return parts.length == 3 ? parts[0] : null;
		}

		@Override
		public int getResponseType(Object message) {
			// The middle field is the type: "b:1:one" gives 1, and the handler's list records that
			// 1.
			return Integer.parseInt(String.valueOf(message).split(":")[1]);
		}
	}

	/** whole and partial responses reach their request, the monitor times requests out, close ends the rest */
	@Test
	public void responsesTimeoutsAndClose() throws Exception {
		LibraryStart.start();
		RequestResponseFilter filter = new RequestResponseFilter(new Inspector());
		final List<Object> passed = new ArrayList<Object>();
		DummySession session = new DummySession();
		session.getFilterChain().addLast("reqres", filter);
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				// Routed responses arrive wrapped as Response, so their type is logged; any other
				// message is logged as it is.
				passed.add(message instanceof Response ? ((Response) message).getType() : message);
			}
		});
		try {
			// A short heartbeat lets the monitor check several times during the sleep below, well
			// past the 50 ms request's deadline.
			filter.monitor.setHeartBeatTime(20);
			Request whole = new Request("a", "ask", 5000);
			session.write(whole);
			Request parts = new Request("b", "ask", 5000);
			session.write(parts);
			// The responses arrive interleaved and are routed by id. Each later awaitResponse on
			// parts returns the next response for "b" in arrival order.
			session.getFilterChain().fireMessageReceived("b:1:one");
			session.getFilterChain().fireMessageReceived("a:0:all");
			session.getFilterChain().fireMessageReceived("b:2:two");
			session.getFilterChain().fireMessageReceived("plain");
			assertEquals("a:0:all", whole.awaitResponse().getMessage());
			assertEquals("b:1:one", parts.awaitResponse().getMessage());
			assertEquals("b:2:two", parts.awaitResponse().getMessage());

			Request slow = new Request("c", "ask", 50);
			session.write(slow);
			// This request has an unbounded timeout. It is still answered after the sleep, so the
			// monitor must never treat it as expired.
			Request endless = new Request("e", "ask", Long.MAX_VALUE);
			session.write(endless);
			Thread.sleep(400);
			assertEquals(3, slow.awaitResponse().getType());
			session.getFilterChain().fireMessageReceived("e:0:late");
			assertEquals("e:0:late", endless.awaitResponse().getMessage());

			Request closed = new Request("d", "ask", 5000);
			session.write(closed);
			session.close(true);
			// Close ends the waiting request with the type 4 that the assertion expects. The
			// timeout and close outcomes never show up in the handler's list.
			assertEquals(4, closed.awaitResponse().getType());
			// The types 1, 0 and 2 come from the interleaved responses, "plain" passes unchanged,
			// and the final 0 comes from "e:0:late".
			assertEquals("[1, 0, 2, plain, 0]", passed.toString());
		} finally {
			// Stopped in finally so the monitor keeps no running work after the test.
			filter.monitor.stop();
		}
	}
}
