/*
 * Posts a request body to a URL with a content type and headers chosen by the codec, then passes
 * the response body to the same codec for decoding. Each call creates a new HttpClient. Any status
 * other than 200 becomes an IllegalStateException before decoding. Whatever the outcome, the
 * finally block releases the method's connection and closes the client's idle connections.
 */
package world.dragon.common.http;

import java.io.InputStream;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

import world.dragon.lang.ResourceContext;
import world.dragon.util.http.HttpInvokeCodec;
import world.dragon.util.http.HttpInvokeDelegator;

/**
 * HTTP 调用代理
 */
public final class HttpInvokeDelegatorImpl extends HttpInvokeDelegator {

	@Override
	protected Object invoke(String url, InputStream content, long length, HttpInvokeCodec codec) throws Exception {
		RequestEntity entity = new InputStreamRequestEntity(content, codec.getTargetContentType());
		PostMethod method = null;
		HttpClient httpClient = null;
		try {
			httpClient = new HttpClient();
			method = new PostMethod(url);
			Map<String, String> header = codec.getHeaderMap();
			for (Map.Entry<String, String> entry : header.entrySet()) {
				method.addRequestHeader(entry.getKey(), entry.getValue());
			}

			method.setRequestEntity(entity);
			int status = httpClient.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				throw new IllegalStateException(ResourceContext.getBundledMessage("", String.valueOf(status)));
			}

			long contentLength = method.getResponseContentLength();
			// The body is decoded inside the try, so the stream is read before the finally
			// releases the connection.
			Object obj = codec.decode(method.getResponseBodyAsStream(), contentLength);
			return obj;
		}
		finally {
			HttpSharedUtil.close(method);
			// 关闭连接
			httpClient.getHttpConnectionManager().closeIdleConnections(0);
		}
	}

}
