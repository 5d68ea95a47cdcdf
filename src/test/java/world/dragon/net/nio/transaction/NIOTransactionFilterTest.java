/*
 * Checks each way NIOTransactionFilter ends a TransactionRequest written on a MINA DummySession.
 * These are a matching TransactionResponse, an idle check after the timeout, a second write of the
 * same request, and a session close. A broadcast listener records the names of the events the
 * filter emits. The final assertion fixes their order, so the steps must run in this sequence on
 * one session.
 */
package world.dragon.net.nio.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IdleStatus;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.net.nio.SessionCloseException;
import world.dragon.net.nio.SessionRaiseErrorException;

public class NIOTransactionFilterTest {

	/** a response ends its request; idle ends timed-out ones; duplicate ids, errors and close end the rest */
	@Test
	public void requestsEnd() throws Exception {
		LibraryStart.start();
		final List<String> events = new ArrayList<String>();
		// Removed from the BroadcastEventBroker in finally, so the listener collects no events
		// from later tests.
		NIOTransactionEvent.Listener listener = new NIOTransactionEvent.Listener(true) {
			@Override
			protected void fire(NIOTransactionEvent event) {
				events.add(event.getEventName());
			}
		};
		try {
			DummySession session = new DummySession();
			session.getFilterChain().addLast("tr", new NIOTransactionFilter());
			session.setHandler(new IoHandlerAdapter());

			TransactionRequest answered = new TransactionRequest(session, "k1", "m1", 5000);
			session.write(answered);
			session.getFilterChain().fireMessageReceived(new TransactionResponse(answered, "answer"));
			assertEquals("answer", answered.awaitResponse());

			// A 1 ms timeout and a 20 ms sleep make sure the request has expired before the idle
			// event fires.
			TransactionRequest late = new TransactionRequest(session, "k2", "m2", 1);
			session.write(late);
			Thread.sleep(20);
			// Expiry is acted on when the session reports idle. The response fired afterwards
			// finds nothing to answer, so hasResponse stays false and the waiter gets
			// TransactionTimeoutException.
			session.getFilterChain().fireSessionIdle(IdleStatus.BOTH_IDLE);
			session.getFilterChain().fireMessageReceived(new TransactionResponse(late, "too late"));
			assertFalse(late.hasResponse());
			try {
				late.awaitResponse();
				fail();
			} catch (TransactionTimeoutException expected) {
			}

			TransactionRequest twice = new TransactionRequest(session, "k3", "m3", 5000);
			session.write(twice);
			// Writing the same request twice gives its id a duplicate. The waiting caller then
			// sees SessionRaiseErrorException instead of an answer.
			session.write(twice);
			try {
				twice.awaitResponse();
				fail();
			} catch (SessionRaiseErrorException expected) {
			}

			TransactionRequest closed = new TransactionRequest(session, "k4", "m4", 5000);
			session.write(closed);
			// Closing the session fails the request still pending with SessionCloseException.
			session.close(true);
			try {
				closed.awaitResponse();
				fail();
			} catch (SessionCloseException expected) {
			}
			// The event names come in the order the steps above ran.
			assertEquals(Arrays.asList("MISSING_REQUEST_ID", "REQUEST_TIMEOUT", "DUPLICATE_REQUEST_ID", "RAIS_ERROR",
					"REQUEST_SESSION_CLOSED"), events);
		} finally {
			BroadcastEventBroker.getInstance().removeMessageListener(listener);
		}
	}
}
