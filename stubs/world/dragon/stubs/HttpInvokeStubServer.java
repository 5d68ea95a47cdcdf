/*
 * Stand-in for the HTTP services that world.dragon's HTTP clients post to (HttpInvokeDelegator,
 * HttpExecuteEndpoint, the FreeMarker HTTP bridge). Not part of the library: a small server on the
 * JDK's com.sun.net.httpserver, bound to 127.0.0.1, for tests and for trying the clients by hand.
 *
 *   /stream  body decoded with HttpInvokeDelegator.GZIP_STREAM_CODEC, answered chunked (no length)
 *   /xml     body decoded with GzipXmlCodec.COMPRESSED_CODEC, answered with a Content-Length
 *   /plain   body decoded with GzipXmlCodec.PLAIN_CODEC, answered with a Content-Length
 *   /echo    answers the query string (GET) or the form body (POST) as text
 *   others   404; a body whose Content-Encoding is not gzip gets 415
 * The answer to an object post is computed from what was posted: a Map comes back with every entry
 * and "received" = its entry count; anything else comes back as "received:" + its text.
 *
 * Start by hand: mvn -B -q test-compile exec:exec -Dexec.args="-classpath %classpath world.dragon.stubs.HttpInvokeStubServer 8080"
 */
package world.dragon.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import world.dragon.io.IOUtil;
import world.dragon.service.bpel.http.GzipXmlCodec;
import world.dragon.util.http.HttpInvokeCodec;
import world.dragon.util.http.HttpInvokeDelegator;

public final class HttpInvokeStubServer {
	private final HttpServer server;

	public HttpInvokeStubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/stream", new CodecHandler(HttpInvokeDelegator.GZIP_STREAM_CODEC, true));
		server.createContext("/xml", new CodecHandler(GzipXmlCodec.COMPRESSED_CODEC, false));
		server.createContext("/plain", new CodecHandler(GzipXmlCodec.PLAIN_CODEC, false));
		server.createContext("/echo", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String text = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
						: IOUtil.readFullyString(exchange.getRequestBody(), "UTF-8");
				answer(exchange, String.valueOf(text).getBytes("UTF-8"), false);
			}
		});
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object compute(Object argument) {
		if (argument instanceof Map) {
			Map<Object, Object> result = new LinkedHashMap<Object, Object>((Map) argument);
			result.put("received", String.valueOf(((Map) argument).size()));
			return result;
		}
		return "received:" + argument;
	}

	static void answer(HttpExchange exchange, byte[] body, boolean chunked) throws IOException {
		exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static final class CodecHandler implements HttpHandler {
		private final HttpInvokeCodec codec;

		private final boolean chunked;

		CodecHandler(HttpInvokeCodec codec, boolean chunked) {
			this.codec = codec;
			this.chunked = chunked;
		}

		public void handle(HttpExchange exchange) throws IOException {
			String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
			if (encoding != null && !"gzip".equals(encoding)) {
				// a body in an encoding this server does not read
				exchange.sendResponseHeaders(415, -1);
				exchange.close();
				return;
			}
			try {
				InputStream in = exchange.getRequestBody();
				String length = exchange.getRequestHeaders().getFirst("Content-Length");
				Object argument = codec.decode(in, length == null ? -1 : Long.parseLong(length));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				codec.encode(compute(argument), out);
				answer(exchange, out.toByteArray(), chunked);
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		HttpInvokeStubServer stub = new HttpInvokeStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("HTTP stand-in on " + stub.getUrl("/"));
	}
}
