/*
 * Serializes kernel service references in memory, as a kernel would send them, and reads them
 * through KernelServiceReferenceBroker as a tree. The checks cover children, parent, elements and
 * display text. It also checks that merge re-parents children and that Credential survives
 * serialization. A last test covers how SystemResourceCounter limits holders, waits and times out.
 * Every test calls LibraryStart.start() first, and the copy helper produces each received object.
 */
package world.dragon.kernel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import world.dragon.LibraryStart;

public class KernelServiceReferenceTest {

	/**
	 * Writes the object with Java serialization and reads it back, giving a separate object graph
	 * like one read from a stream. Closing the output first flushes the buffered bytes before they
	 * are read.
	 */
	static Object copy(Object obj) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	/** a service reference tree as a kernel sends it, shown through the broker. */
	@Test
	@SuppressWarnings("unchecked")
	public void testReferenceTree() throws Exception {
		LibraryStart.start();
		KernelServiceReference root = new KernelServiceReference();
		root.setAttribute(KernelServiceReference.KEY_SERVICE_NAME, "kernel");
		root.setAttribute(KernelServiceReference.KEY_SERVICE_STATUS_NAME, "RUNNING");
		root.setAttribute(KernelServiceReference.KEY_SERVICE_DESC, "root");
		root.setAttribute(KernelServiceReference.KEY_SERVICE_ROOT, Boolean.TRUE);
		root.setAttribute(KernelServiceReference.KEY_SERVICE_AUTOSTART, Boolean.TRUE);
		KernelServiceReference child = new KernelServiceReference();
		child.setAttribute(KernelServiceReference.KEY_SERVICE_NAME, "mail");
		child.setAttribute(KernelServiceReference.KEY_SERVICE_STATUS_NAME, "STOPPED");
		child.setAttribute(KernelServiceReference.KEY_SERVICE_DESC, "mailer");
		root.addChildService(child);
		KernelServiceMethodReference method = new KernelServiceMethodReference();
		method.setAttribute(KernelServiceMethodReference.KEY_METHOD_NAME, "send");
		KernelServiceArgumentReference arg = new KernelServiceArgumentReference();
		arg.setAttribute(KernelServiceArgumentReference.KEY_NAME, "to");
		// The argument list is fetched through getTypedAttribute and filled in place, so KEY_ARGS
		// must already hold a list on a fresh method reference.
		method.getTypedAttribute(KernelServiceMethodReference.KEY_ARGS, List.class).add(arg);
		KernelServiceAttributeReference attr = new KernelServiceAttributeReference();
		attr.setAttribute(KernelServiceAttributeReference.KEY_NAME, "host");

		// Only the root is copied; the child travels inside it, so the parent link checked below
		// must survive serialization.
		KernelServiceReference received = (KernelServiceReference) copy(root);
		Object[] children = KernelServiceReferenceBroker.getChildren(received);
		assertEquals(1, children.length);
		assertSame(received, KernelServiceReferenceBroker.getParent(children[0]));
		// The elements of a service reference are an array holding just that reference.
		assertArrayEquals(new Object[] { received }, KernelServiceReferenceBroker.getElements(received));
		// The text joins kind, name and status with colons, then the start mode and the
		// description in brackets. Here the set root flag gives RootService, and autostart TRUE
		// gives AUTO.
		assertEquals("RootService:kernel:RUNNING(AUTO)(root)", KernelServiceReferenceBroker.getText(received));
		// the child's root and autostart flags were never set
		assertEquals("Service:mail:STOPPED(MANUAL)(mailer)", KernelServiceReferenceBroker.getText(children[0]));
		// The children of a method reference are the argument references in its KEY_ARGS list.
		assertArrayEquals(new Object[] { arg }, KernelServiceReferenceBroker.getChildren(method));
		assertEquals("Method:send", KernelServiceReferenceBroker.getText(method));
		assertEquals("ATTR:host", KernelServiceReferenceBroker.getText(attr));
		// a received copy is found where the reference was kept
		assertTrue(new HashSet<Object>(Arrays.asList(attr)).contains(copy(attr)));
		assertEquals("ARGS:to", KernelServiceReferenceBroker.getText(arg));

		// Both the login name and the login time set after construction must come back from the
		// copy.
		Credential credential = new Credential("admin");
		credential.setLoginTime(42L);
		Credential login = (Credential) copy(credential);
		assertEquals("admin", login.getLoginName());
		assertEquals(42L, login.getLoginTime());
	}

	/** another value has no elements; merged children answer the merged reference as their parent. */
	@Test
	public void testElementsAndMerge() throws Exception {
		LibraryStart.start();
		// A value that is not a reference has no elements and gives null.
		assertNull(KernelServiceReferenceBroker.getElements("text"));
		KernelServiceReference fresh = new KernelServiceReference();
		fresh.addChildService(new KernelServiceReference());
		KernelServiceReference ref = new KernelServiceReference();
		// The child was added to fresh, so this check fails if merge leaves the child pointing at
		// fresh instead of ref.
		ref.merge(fresh);
		assertSame(ref, KernelServiceReferenceBroker.getParent(KernelServiceReferenceBroker.getChildren(ref)[0]));
	}

	/** SystemResourceCounter lets in at most limit holders, waits for a release, then gives up. */
	@Test
	public void testResourceCounter() throws Exception {
		LibraryStart.start();
		// The limit is one holder and the wait 50 ms, so the second up finds the slot taken and
		// gives up. The exception carries the counter's name as its message.
		final SystemResourceCounter counter = new SystemResourceCounter("busy", 1, 50L);
		counter.up("a");
		try {
			counter.up("b");
			fail("limit");
		} catch (SystemResourceExhaustedException expected) {
			assertEquals("busy", expected.getMessage());
		}
		final String[] got = new String[1];
		// The five second wait is long enough for the main thread to release its slot while the
		// other thread is still waiting.
		final SystemResourceCounter waiting = new SystemResourceCounter("busy", 1, 5000L);
		waiting.up("a");
		// The thread blocks in up until the main thread's down frees the slot, then takes it and
		// releases it itself. down returns the holder it removes, so it yields c.
		Thread other = new Thread() {
			@Override
			public void run() {
				waiting.up("c");
				got[0] = waiting.down();
			}
		};
		other.start();
		// The pause gives the other thread time to start waiting before the release, though it
		// does not guarantee it.
		Thread.sleep(50L);
		assertEquals("a", waiting.down());
		other.join(5000L);
		assertEquals("c", got[0]);
		// The first counter still holds a from the start of the test; releasing it empties the
		// counter, so the next down must throw.
		assertEquals("a", counter.down());
		try {
			counter.down();
			fail("down without up");
		} catch (RuntimeException expected) {
		}
	}
}
