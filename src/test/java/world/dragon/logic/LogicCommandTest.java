/*
 * Round-trips a LogicCommand through StreamSerializer and checks its equality, its text form and
 * its timeout. It then fires a LogicInvokeEvent to a registered broadcast listener and reads the
 * request and the response back from the event's attributes. LogicInvokeEvent.isAvailable is true
 * while the listener is registered and false after it is removed.
 */
package world.dragon.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.io.serialize.StreamSerializer;

public class LogicCommandTest {
	@Test
	public void commandTravelsAndEventIsBroadcast() throws Exception {
		LibraryStart.start();
		LogicCommand request = new LogicCommand("ctx", "logic.A", "arg", 5000L);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamSerializer.record(out, request);
		LogicCommand read = (LogicCommand) StreamSerializer.load(new ByteArrayInputStream(out.toByteArray()));
		// The deserialized copy equals the original by value; toString gives the logic name, then
		// @, then the context.
		assertEquals(request, read);
		assertEquals("logic.A@ctx", read.toString());
		assertEquals(5000L, read.getTimeout());

		final List<LogicInvokeEvent> seen = new ArrayList<LogicInvokeEvent>();
		BroadcastEventListenerAdapter<LogicInvokeEvent> listener = new BroadcastEventListenerAdapter<LogicInvokeEvent>(LogicInvokeEvent.class) {
			protected void fire(LogicInvokeEvent event) {
				seen.add(event);
			}
		};
		BroadcastEventBroker.getInstance().registMessageListener(listener);
		try {
			assertTrue(LogicInvokeEvent.isAvailable());
			// The arguments are the event type, the request, the response, two strings and a null;
			// only the request and the response are read back below.
			LogicInvokeEvent.fire(LogicInvokeEvent.EVENT_RUNTIME_INVOKE_SUCCESS, read, "done", "src", "dst", null);
		} finally {
			BroadcastEventBroker.getInstance().removeMessageListener(listener);
		}
		assertEquals(1, seen.size());
		assertEquals("RUNTIME_INVOKE_SUCCESS", seen.get(0).getEventName());
		assertEquals(read, seen.get(0).getAttribute(LogicInvokeEvent.KEY_LOGIC_REQUEST));
		assertEquals("done", seen.get(0).getAttribute(LogicInvokeEvent.KEY_LOGIC_RESPONSE));
		assertFalse(LogicInvokeEvent.isAvailable());
	}

	@Test
	public void disconnectAndNullArgumentRequests() throws Exception {
		LibraryStart.start();
		assertEquals("disconnect", LogicCommand.DISCONNECT.toString());
		// Equality holds when both sides have a null argument and fails when only one side has an
		// argument.
		assertEquals(new LogicCommand("ctx", "logic.A", null, 1L), new LogicCommand("ctx", "logic.A", null, 1L));
		assertFalse(new LogicCommand("ctx", "logic.A", null, 1L).equals(new LogicCommand("ctx", "logic.A", "x", 1L)));
	}
}
