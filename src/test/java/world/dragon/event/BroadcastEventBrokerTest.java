/*
 * Checks that the broker delivers events to a registered typed listener and stops once the
 * listener is removed. A synchronous event is delivered on the calling thread. An asynchronous
 * event arrives once, on another thread. A subclass event reaches a listener registered for its
 * superclass. A listener for every event also hears a concrete subclass. All listeners write into
 * one shared queue, and LibraryStart.start() runs before the broker is fetched.
 */
package world.dragon.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import world.dragon.LibraryStart;

public class BroadcastEventBrokerTest {
	public static class Ping extends BroadcastEvent {
		private static final long serialVersionUID = 1L;

		public Ping() {
		}

		Ping(short mode) {
			super(1, mode);
		}

		public String getEventName() {
			return "ping";
		}
	}

	/**
	 * SubPing always passes the synchronous mode, so it is delivered before broadcast returns.
	 */
	public static class SubPing extends Ping {
		private static final long serialVersionUID = 1L;

		SubPing() {
			super(BroadcastEvent.MODE_SYNCHONOUS);
		}
	}

	@Test
	public void listenerReceivesSyncAndAsyncEventsUntilRemoved() throws Exception {
		LibraryStart.start();
		// The typed listener adds two entries for each delivery, the thread first and then the
		// event, so every check polls twice in that order.
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		BroadcastEventListenerAdapter<Ping> listener = new BroadcastEventListenerAdapter<Ping>(Ping.class) {
			protected void fire(Ping event) {
				got.add(Thread.currentThread());
				got.add(event);
			}
		};
		BroadcastEventBroker broker = BroadcastEventBroker.getInstance();
		broker.registMessageListener(listener);
		try {
			assertTrue(broker.isAcceptable(Ping.class));
			broker.broadcast(new Ping(BroadcastEvent.MODE_SYNCHONOUS));
			// A plain non-blocking poll is enough here because synchronous delivery has finished
			// inside broadcast on this thread.
			assertSame(Thread.currentThread(), got.poll());
			assertTrue(got.poll() instanceof Ping);
			// a sub class event reaches the listener of its super class
			broker.broadcast(new SubPing());
			assertSame(Thread.currentThread(), got.poll());
			assertTrue(got.poll() instanceof SubPing);
			// asynchronous: delivered once, on a pool thread
			broker.broadcast(new Ping(BroadcastEvent.MODE_ASYNCHONOUS));
			// Asynchronous delivery may land after broadcast returns, so the poll waits up to five
			// seconds.
			Object thread = got.poll(5, TimeUnit.SECONDS);
			assertNotNull(thread);
			assertNotSame(Thread.currentThread(), thread);
			assertNotNull(got.poll(1, TimeUnit.SECONDS));
			// A third poll that stays empty for 200 ms shows the event was delivered once, not
			// twice.
			assertNull(got.poll(200, TimeUnit.MILLISECONDS));
		} finally {
			// The broker is a shared singleton, so removal sits in finally; a failed assertion
			// then cannot leave the listener in place for later code.
			broker.removeMessageListener(listener);
		}
		// With the listener removed, nothing accepts Ping any more, and a synchronous broadcast
		// leaves the queue empty.
		assertFalse(broker.isAcceptable(Ping.class));
		broker.broadcast(new Ping(BroadcastEvent.MODE_SYNCHONOUS));
		assertNull(got.poll());
		// the listener of all events hears a concrete one
		BroadcastEvent.Listener all = new BroadcastEvent.Listener() {
			protected void fire(BroadcastEvent event) {
				// The type check keeps any other event broadcast meanwhile out of the shared
				// queue.
				if (event instanceof Ping) {
					got.add(event);
				}
			}
		};
		broker.registMessageListener(all);
		try {
			broker.broadcast(new SubPing());
			assertTrue(got.poll() instanceof SubPing);
		} finally {
			broker.removeMessageListener(all);
		}
	}
}
