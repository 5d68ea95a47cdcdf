/*
 * Runs HttpInvokeDelegatorImpl and HttpExecuteEndpoint against an HttpInvokeStubServer that is
 * created before each test and stopped after it. The tests cover three codecs, refusal of a non-OK
 * answer, parameter values filled from a map, refusal of an unsupported protocol, and
 * HttpSharedUtil's decoding and copy helpers.
 */
package world.dragon.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.common.http.client.HttpClientResponse;
import world.dragon.common.http.client.HttpExecuteEndpoint;
import world.dragon.lang.FilteredException;
import world.dragon.service.bpel.http.GzipXmlCodec;
import world.dragon.stubs.HttpInvokeStubServer;
import world.dragon.util.MapDelegateSelector;
import world.dragon.util.http.HttpInvokeDelegator;

public class HttpInvokeTest {
	private HttpInvokeStubServer stub;

	@Before
	public void setUp() throws Exception {
		LibraryStart.start();
		stub = new HttpInvokeStubServer(0);
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	private static Map<String, Object> argument() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", "dragon");
		map.put("count", "3");
		return map;
	}

	@Test
	public void invokeObjectOverHttp() throws Exception {
		HttpInvokeDelegator delegator = new HttpInvokeDelegatorImpl();
		// the stream answer is chunked: no length
		Map<?, ?> result = (Map<?, ?>) delegator.invoke(stub.getUrl("/stream"), argument(), HttpInvokeDelegator.GZIP_STREAM_CODEC);
		assertEquals("dragon", result.get("name"));
		assertEquals("2", result.get("received"));
		result = (Map<?, ?>) delegator.invoke(stub.getUrl("/xml"), argument(), GzipXmlCodec.COMPRESSED_CODEC);
		assertEquals("2", result.get("received"));
		// the plain codec's body is not compressed, and says so
		result = (Map<?, ?>) delegator.invoke(stub.getUrl("/plain"), argument(), GzipXmlCodec.PLAIN_CODEC);
		assertEquals("3", result.get("count"));
	}

	@Test
	public void invokeRefusesNonOkAnswer() throws Exception {
		try {
			// A 404 from the missing path must come out as IllegalStateException whose message
			// carries the status.
			new HttpInvokeDelegatorImpl().invoke(stub.getUrl("/missing"), argument(), HttpInvokeDelegator.GZIP_STREAM_CODEC);
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage().contains("404"));
		}
	}

	@Test
	public void endpointCallsAndReadsAnswer() throws Throwable {
		HttpExecuteEndpoint endpoint = new HttpExecuteEndpoint(true);
		endpoint.setRequestUrl(stub.getUrl("/echo"));
		endpoint.addRequestParameter("a", "1");
		// A value starting with @ names a key in the values map, so b is sent as x y.
		endpoint.addRequestParameter("b", "@key");
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("key", "x y");
		HttpClientResponse response = HttpClientResponse.getInstance(new HttpClient());
		endpoint.call(response, null, MapDelegateSelector.getInstance(values), -1, false);
		assertEquals(200, response.getStatus());
		// The test expects /echo to answer with the sent parameters as a query-style body.
		Map<String, String> params = HttpSharedUtil.decodeParamContent(response.getResponseAsString("UTF-8"), "UTF-8");
		assertEquals("1", params.get("a"));
		assertEquals("x y", params.get("b"));
		response.close();

		try {
			// An ftp URL is refused as soon as it is set, before any call, with a
			// FilteredException naming an unsupported protocol.
			endpoint.setRequestUrl("ftp://127.0.0.1/x");
			fail();
		} catch (FilteredException e) {
			assertTrue(e.getMessage().contains("invalid.url.unsupport.protocol"));
		}
	}

	@Test
	public void paramContentAndResponseCopy() throws Exception {
		// Values are URL-decoded, and a repeated key joins its values with commas, the later one
		// first, so a gives z,x&y.
		Map<String, String> params = HttpSharedUtil.decodeParamContent("a=x%26y&b=1%3D2&a=z", "UTF-8");
		assertEquals("z,x&y", params.get("a"));
		assertEquals("1=2", params.get("b"));

		GetMethod method = new GetMethod(stub.getUrl("/echo?abc=1"));
		new HttpClient().executeMethod(method);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The returned count is the number of bytes copied: the body abc=1 is five bytes.
		assertEquals(5, HttpSharedUtil.copyResponseToStream(method, out));
		assertEquals("abc=1", out.toString("UTF-8"));
		HttpSharedUtil.close(method);
	}
}
