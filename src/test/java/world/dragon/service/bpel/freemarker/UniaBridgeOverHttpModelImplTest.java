/*
 * Renders FreeMarker templates that load the bridge model and its param model, point the bridge at
 * an HTTP stub, and read what the bridge stores in the data map. render puts LOAD in front of each
 * template so that bridge and param are defined, then converts the template against the caller's
 * map, which the test inspects afterwards. One test sends values read by path, by nested root path
 * and as a constant. The other checks that a failing endpoint leaves an exception in the target
 * variable.
 */
package world.dragon.service.bpel.freemarker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.stubs.HttpInvokeStubServer;
import world.dragon.template.TemplateProcessorFactory;
import world.dragon.template.freemarker.FreemarkerTemplateProcessor;

public class UniaBridgeOverHttpModelImplTest {
	/**
	 * Binds the two models to the template variables bridge and param before the template body
	 * runs.
	 */
	private static final String LOAD = "<@load var='bridge' clazz='" + UniaBridgeOverHttpModelImpl.class.getName() + "'/>"
			+ "<@load var='param' clazz='world.dragon.template.freemarker.mw.DataBridgeOverHttpParamModel'/>";

	private HttpInvokeStubServer stub;

	@Before
	public void setUp() throws Exception {
		LibraryStart.start();
		// Port 0 lets the stub take a free port, and getUrl builds each request address from it.
		stub = new HttpInvokeStubServer(0);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	private Map<String, Object> render(String template, Map<String, Object> map) throws Exception {
		// Returns the same map it was given, because the bridge writes its result into that map
		// during conversion.
		TemplateProcessorFactory.getFactory().create(FreemarkerTemplateProcessor.ID, null, LOAD + template, "UTF-8").convert(map);
		return map;
	}

	@Test
	public void bridgePostsParamsAndStoresAnswer() throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("user", "dragon");
		// A nested map, so the param with path order.id and scope root reads the value 77 through
		// it.
		map.put("order", new HashMap<String, Object>(java.util.Collections.singletonMap("id", "77")));
		render("<@bridge url='" + stub.getUrl("/stream") + "' type='stream' to='result'>"
				+ "<@param key='who' path='user'/><@param key='id' path='order.id' scope='root'/><@param key='n' const='3'/>"
				+ "</@bridge>", map);
		Map<?, ?> result = (Map<?, ?>) map.get("result");
		assertEquals("dragon", result.get("who"));
		assertEquals("77", result.get("id"));
		assertEquals("3", result.get("n"));
		// The stub's received entry equals the number of params sent, three here.
		assertEquals("3", result.get("received"));

		// Same map and stub, but the xml type with the answer stored under answer.
		render("<@bridge url='" + stub.getUrl("/xml") + "' type='xml' to='answer'><@param key='who' path='user'/></@bridge>", map);
		assertEquals("dragon", ((Map<?, ?>) map.get("answer")).get("who"));
	}

	@Test
	public void bridgeFailureIsStoredAsError() throws Exception {
		Map<String, Object> map = render("<@bridge url='" + stub.getUrl("/missing") + "' type='stream' to='result'>"
				+ "<@param key='n' const='1'/></@bridge>", new HashMap<String, Object>());
		// The failure is stored in result as an IllegalStateException, and the render itself does
		// not throw.
		assertTrue(map.get("result") instanceof IllegalStateException);
	}
}
