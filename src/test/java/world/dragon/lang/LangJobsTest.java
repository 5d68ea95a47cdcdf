/*
 * Exercises the library's language layer: bundled messages and an XML resource provider, the
 * turning of errors into FilteredException with error codes and categories, reflective field and
 * method access, and shared class loading through global loaders. Each test calls
 * LibraryStart.start() before it touches the static contexts. Global loaders registered here are
 * removed in finally blocks, so the loader set is back as it was when a test ends.
 */
package world.dragon.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import world.dragon.LibraryStart;

public class LangJobsTest {
	/**
	 * Target for the reflection checks. setName upper-cases its input, so a value read back as
	 * upper case proves the setter ran and the field was not written directly. FIXED is static and
	 * final, so a static write to it must be refused.
	 */
	public static class Bean {
		private String name;
		public int count;
		public static String shared;
		public static final String FIXED = "f";

		public void setName(String name) {
			this.name = name.toUpperCase();
		}

		public String getName() {
			return name;
		}

		/**
		 * Adds an int and a parsed string, e.g. add(3, "2") gives 5; used to check how
		 * invokeMethod matches values to declared parameter type names.
		 */
		public int add(int a, String b) {
			return a + Integer.parseInt(b);
		}
	}

	@Test
	public void messagesAndFilteredErrorsCarryCodes() throws Exception {
		LibraryStart.start();
		// No provider holds this key, so the message falls back to the key, a colon and the
		// comma-joined arguments.
		assertEquals("dragon.test.plain:a,b", ResourceContext.getBundledMessage("dragon.test.plain", "a", "b"));
		// The entry is registered under the current thread's locale so that the lookup below
		// resolves it; {0} and {1} take the message arguments in order.
		String xml = "<resources><entry key=\"dragon.test.hello\"><resource locale=\"" + ThreadAttribute.getLocale()
				+ "\">Hello {0} and {1}</resource></entry></resources>";
		ResourceContext.registResourceProvider(ResourceContext.getXmlProvider(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
		assertEquals("Hello a and b", ResourceContext.getBundledMessage("dragon.test.hello", "a", "b"));

		try {
			ExceptionGW.filterMessage(ErrorCode.CODE_JDBC_QUERY, "bad query");
			fail("no exception");
		} catch (FilteredException e) {
			assertEquals(ErrorCode.CODE_JDBC_QUERY, e.getErrorCode());
			assertTrue(e.getMessage().contains("bad query"));
		}
		// An IOException filtered without an explicit code gets the context IO code, and its
		// category is still found when the FilteredException is nested inside a RuntimeException.
		FilteredException io = null;
		try {
			ExceptionGW.filterThrowable("wrapped", new IOException("disk"));
		} catch (FilteredException e) {
			io = e;
		}
		assertEquals(ErrorCodeContext.CODE_CONTEXT_IO_COMMON, io.getErrorCode());
		assertEquals(ErrorCodeContext.CATAGORY_CONTEXT, ExceptionGW.getErrorCatagory(new RuntimeException(io)));
		// Filtering an exception that is already filtered rethrows the same instance instead of
		// wrapping it again.
		try {
			ExceptionGW.filterThrowable("again", io);
		} catch (FilteredException e) {
			assertSame(io, e);
		}
		// An explicit code wins over the code the IOException would otherwise get.
		try {
			ExceptionGW.filterThrowable(ErrorCode.CODE_JDBC_QUERY, "coded", new IOException("disk"));
			fail("no exception");
		} catch (FilteredException e) {
			assertEquals(ErrorCode.CODE_JDBC_QUERY, e.getErrorCode());
		}

		// Registering ErrorCode lets the context map its codes to a category and to the constant's
		// name. A code from no registered class falls into the undefined category.
		ErrorCodeContext.registErrorCodeClass(ErrorCode.class);
		assertEquals(ErrorCode.CATAGORY_JDBC, ErrorCodeContext.getCatagory(ErrorCode.CODE_JDBC_QUERY));
		assertEquals("JDBC_QUERY", ErrorCodeContext.getRepresendErrorMessage(ErrorCode.CODE_JDBC_QUERY));
		assertEquals(ErrorCodeContext.CATAGORY_UNDEFINE, ErrorCodeContext.getCatagory(0x7ff00001));
	}

	@Test
	public void reflectionAndSharedClassLoading() throws Exception {
		LibraryStart.start();
		Bean bean = (Bean) ReflectUtil.newInstance(Bean.class);
		// name is private, so the write has to go through setName (which upper-cases it) and the
		// read through getName.
		Reflector.setInstanceAttribute(bean, "name", "abc");
		assertEquals("ABC", Reflector.getInstanceAttribute(bean, "name"));
		// count is public and has no accessors, so it is written directly, with the Integer stored
		// into the int field.
		Reflector.setInstanceAttribute(bean, "count", 3);
		assertEquals(3, bean.count);
		Reflector.setStaticAttribute(Bean.class, "shared", "s");
		assertEquals("s", Reflector.getStaticAttribute(Bean.class, "shared"));
		// A write to a static final field must fail with ReflectTargetConstraintException.
		try {
			Reflector.setStaticAttribute(Bean.class, "FIXED", "x");
			fail("final field updated");
		} catch (ReflectTargetConstraintException expected) {
		}
		assertEquals(5, ReflectUtil.invokeMethod(bean, "add", new Object[] {"2", 3}, new String[] {"int", "java.lang.String"}));
		// Passing fewer values than declared parameter types is rejected with
		// IllegalArgumentException.
		try {
			ReflectUtil.invokeMethod(bean, "add", new Object[] {"2"}, new String[] {"int", "java.lang.String"});
			fail("argument count mismatch accepted");
		} catch (IllegalArgumentException expected) {
		}

		// Primitive names resolve to their primitive class. For an unknown name, the
		// three-argument form with false, false returns null, while the one-argument form throws
		// FilteredException.
		assertSame(int.class, DigestClassLoader.loadSharedClass("int"));
		assertSame(Bean.class, DigestClassLoader.loadSharedClass(Bean.class.getName()));
		assertNull(DigestClassLoader.loadSharedClass("no.such.DragonClass", false, false));
		try {
			DigestClassLoader.loadSharedClass("no.such.DragonClass");
			fail("missing class loaded");
		} catch (FilteredException expected) {
		}
		// A loader with no parent that serves only dragon-extra.txt, as the single byte 42. Before
		// registration the shared lookup cannot see it; after registration it can.
		ClassLoader extra = new ClassLoader(null) {
			public InputStream getResourceAsStream(String name) {
				return "dragon-extra.txt".equals(name) ? new ByteArrayInputStream(new byte[] {42}) : null;
			}
		};
		assertNull(DigestClassLoader.getResourceAsStream(null, "dragon-extra.txt"));
		DigestClassLoader.registGlobalLoader(extra);
		try {
			assertEquals(42, DigestClassLoader.getResourceAsStream(null, "dragon-extra.txt").read());
		} finally {
			DigestClassLoader.removeGlobalLoader(extra);
		}
	}

	/** a class asked for before its loader is merged is found after the merge. */
	@Test
	public void sharedClassFoundAfterMerge() throws Exception {
		LibraryStart.start();
		// Builds in memory a minimal class file that declares my/Plugin with java/lang/Object as
		// its superclass, so that a loader can define it without a file on disk.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(0xCAFEBABE);
		out.writeInt(49);
		out.writeShort(5);
		out.writeByte(1);
		out.writeUTF("my/Plugin");
		out.writeByte(7);
		out.writeShort(1);
		out.writeByte(1);
		out.writeUTF("java/lang/Object");
		out.writeByte(7);
		out.writeShort(3);
		for (int value : new int[] { 0x21, 2, 4, 0, 0, 0, 0 }) {
			out.writeShort(value);
		}
		final byte[] plugin = bytes.toByteArray();
		// Defines my.Plugin from those bytes on demand and refuses every other name.
		ClassLoader pluginLoader = new ClassLoader(null) {
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				if (!"my.Plugin".equals(name)) {
					throw new ClassNotFoundException(name);
				}
				return defineClass(name, plugin, 0, plugin.length);
			}
		};
		// The lookup fails while the loader is unregistered; the later lookup shows that this
		// earlier miss does not stop the class from being found after registration.
		try {
			DigestClassLoader.loadSharedClass("my.Plugin");
			fail("plugin class loaded before its loader was merged");
		} catch (FilteredException expected) {
		}
		DigestClassLoader.registGlobalLoader(pluginLoader);
		try {
			assertEquals("my.Plugin", DigestClassLoader.loadSharedClass("my.Plugin").getName());
		} finally {
			DigestClassLoader.removeGlobalLoader(pluginLoader);
		}
	}
}
