/*
 * Performs object calls over HTTP. invoke encodes the argument through a codec into memory, then
 * passes the bytes, their length and the codec to the subclass's invoke, which does the request
 * and returns the result. GZIP_STREAM_CODEC combines StreamSerializer with gzip compression.
 */
package world.dragon.util.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import world.dragon.io.OutputStreamDelegator;
import world.dragon.io.SizeLimitInputStream;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.util.ArrayMap;

/**
 * HTTP 对象调用: 编码参数, POST 到 url, 解码结果
 */
public abstract class HttpInvokeDelegator {

	/**
	 * StreamSerializer 的 gzip 压缩流
	 */
	public static final HttpInvokeCodec GZIP_STREAM_CODEC = new GzipStreamCodec();

	/**
	 * One shared instance: the header map is filled once in the constructor and handed out only as
	 * an unmodifiable view.
	 */
	private static final class GzipStreamCodec implements HttpInvokeCodec {
		private final Map<String, String> header = new ArrayMap<String, String>();

		GzipStreamCodec() {
			header.put("Accept-Encoding", "gzip");
			header.put("Content-Encoding", "gzip");
		}

		public String getTargetContentType() {
			return "application/octet-stream";
		}

		public Map<String, String> getHeaderMap() {
			return Collections.unmodifiableMap(header);
		}

		public void encode(Object argument, OutputStream out) throws Exception {
			GZIPOutputStream gzip = new GZIPOutputStream(new OutputStreamDelegator(out));
			StreamSerializer.record(gzip, argument);
			// Closing writes the gzip trailer; without it the body would be an incomplete gzip
			// stream.
			gzip.close();
		}

		public Object decode(InputStream in, long length) throws Exception {
			// The size limit is applied to the compressed bytes before they are inflated, with
			// length passed on unchanged, negative included.
			return StreamSerializer.load(new GZIPInputStream(new SizeLimitInputStream(in, length)));
		}
	}

	public Object invoke(String url, Object argument, HttpInvokeCodec codec) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		codec.encode(argument, out);
		// The body is fully buffered, so out.size() is its exact byte length.
		return invoke(url, new ByteArrayInputStream(out.toByteArray()), out.size(), codec);
	}

	protected abstract Object invoke(String url, InputStream content, long length, HttpInvokeCodec codec) throws Exception;
}
