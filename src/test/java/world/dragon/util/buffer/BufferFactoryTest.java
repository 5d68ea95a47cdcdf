/*
 * Checks buffers from BufferFactory: a queue returns the oldest element first and a stack the
 * newest, the stack giving null once empty. A unique queue limited to 2 throws on a duplicate, and
 * refuses a third element by returning false and reporting EXCEED_LIMIT to its listener.
 */
package world.dragon.util.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import world.dragon.LibraryStart;

public class BufferFactoryTest {
	@Test
	public void queuesStacksAndUniqueBuffers() throws Exception {
		LibraryStart.start();
		IBuffer<String> queue = BufferFactory.getQueue(0);
		queue.push("a");
		queue.push("b");
		queue.push("c");
		assertEquals("a", queue.peek());
		assertEquals("a", queue.pop());
		assertEquals("b", queue.peek());
		assertEquals(2, queue.size());

		IBuffer<String> stack = BufferFactory.getStack(0);
		stack.push("a");
		stack.push("b");
		assertEquals("b", stack.peek());
		assertEquals("b", stack.pop());
		assertEquals("a", stack.pop());
		assertNull(stack.pop());
		assertNull(stack.peek());

		IBuffer<String> unique = BufferFactory.getUniqueQueue(2);
		final List<String> events = new ArrayList<String>();
		// Each event type is turned into its constant name through EVENT_NAME_MAP, so the test can
		// look for EXCEED_LIMIT by name.
		unique.setInOutEventListener(new BufferEventListenerAdapter() {
			public void event(IBuffer handler, int type) {
				events.add(IBuffer.EVENT_NAME_MAP.getConstantName(type));
			}
		});
		assertTrue(unique.push("x"));
		try {
			unique.push("x");
			fail("duplicate accepted");
		} catch (RuntimeException expected) {
		}
		assertTrue(unique.push("y"));
		assertFalse(unique.push("z"));
		assertEquals(2, unique.size());
		assertFalse(unique.contain("z"));
		assertTrue(events.contains("EXCEED_LIMIT"));
	}
}
