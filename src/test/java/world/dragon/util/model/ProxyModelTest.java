/*
 * Defines Shape, a proxy model interface whose two attribute names carry a declared type, and a
 * handler that supplies method filters. It then checks the instances that ProxyModelContext
 * creates. They keep attributes, answer through the handler's filters, report each change to a
 * listener, reject a value of the wrong type, and answer equals, hashCode and toString.
 */
package world.dragon.util.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import world.dragon.LibraryStart;

public class ProxyModelTest {
	@ProxyHandler(handler = Shape.Handler.class)
	public interface Shape extends ProxyModel {
		@ProxyAttribute(type = ProxyAttributeType.TYPE_STRING)
		String NAME = "name";
		@ProxyAttribute(type = ProxyAttributeType.TYPE_LIST)
		String POINTS = "points";

		String describe();

		/**
		 * make is asked for a filter per method; it returns one for getDefaultAttribute and one
		 * for describe, and null for every other method.
		 */
		final class Handler extends ProxyModelHandler {
			public MethodFilter make(final Method method) {
				if (method.getName().equals("getDefaultAttribute"))
					return new MethodFilter() {
						public Object invoke(NextFilter next, ProxyModel model, Object[] args) throws Throwable {
							// POINTS gets a new empty list as its default; any other key is passed
							// on to the next filter.
							return POINTS.equals(args[0]) ? new ArrayList<Object>() : next.invoke(model, args);
						}
					};
				if (method.getName().equals("describe"))
					return new MethodFilter() {
						public Object invoke(NextFilter next, ProxyModel model, Object[] args) throws Throwable {
							// describe has no body in the interface; this filter answers it as the
							// name followed by the points list, e.g. tri[a, b, c].
							return model.getStringAttribute(NAME) + model.getListAttribute(POINTS, true);
						}
					};
				return null;
			}
		}
	}

	@Test
	public void proxyModelKeepsAttributesAndRunsHandlerFilters() throws Exception {
		LibraryStart.start();
		Shape shape = ProxyModelContext.getContext().createInstance(Shape.class);
		final List<String> events = new ArrayList<String>();
		shape.addEventListener(new ProxyModelEventListener() {
			public void valueChanged(Object model, String key, int type, Object targetValue, Object targetOption, Object addValue,
					Object addOption) {
				events.add(key + ":" + type);
			}
		});
		shape.setAttribute(Shape.NAME, "tri");
		// addListAttribute returns the index used: -1 puts b at 0 in the empty list, 5 is past the
		// end so c lands at 1, and 0 puts a in front, giving [a, b, c].
		assertEquals(0, shape.addListAttribute(Shape.POINTS, "b", -1));
		assertEquals(1, shape.addListAttribute(Shape.POINTS, "c", 5));
		assertEquals(0, shape.addListAttribute(Shape.POINTS, "a", 0));
		assertEquals("tri[a, b, c]", shape.describe());
		// Moving a to index 1 gives [b, a, c], so removing index 1 returns a.
		assertEquals(1, shape.changeListAttributeIndex(Shape.POINTS, "a", 1));
		assertEquals("a", shape.removeListAttribute(Shape.POINTS, 1));
		assertEquals("dflt", shape.getAttribute("none-such", "dflt"));
		// The listener records key:type in the order it received the events; the type numbers are
		// checked exactly as the model reports them.
		assertEquals("[name:2, points:2, points:7, points:7, points:7, points:10, points:9]", events.toString());
		try {
			// NAME is declared a string attribute, so an Integer is refused and the earlier value
			// tri is kept.
			shape.setAttribute(Shape.NAME, Integer.valueOf(1));
			fail();
		} catch (InvalidProxyAttributeException e) {
			assertEquals("tri", shape.getAttribute(Shape.NAME));
		}
	}

	@Test
	public void proxyModelAnswersObjectMethods() throws Exception {
		LibraryStart.start();
		Shape one = ProxyModelContext.getContext().createInstance(Shape.class);
		Shape two = ProxyModelContext.getContext().createInstance(Shape.class);
		// A model equals only itself, not another instance, null or a String.
		assertTrue(one.equals(one));
		assertFalse(one.equals(two));
		assertFalse(one.equals(null));
		assertFalse(one.equals("text"));
		assertEquals(one.hashCode(), one.hashCode());
		// toString begins with the interface's full class name.
		assertTrue(one.toString().startsWith(Shape.class.getName()));
	}
}
