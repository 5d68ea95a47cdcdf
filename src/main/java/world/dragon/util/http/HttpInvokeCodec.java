package world.dragon.util.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * HTTP 调用的请求/响应编解码器
 */
public interface HttpInvokeCodec {
	/**
	 * @return 请求内容类型
	 */
	String getTargetContentType();

	/**
	 * @return 附加的请求头
	 */
	Map<String, String> getHeaderMap();

	/**
	 * 把参数编码到请求体
	 */
	void encode(Object argument, OutputStream out) throws Exception;

	/**
	 * 从响应体解码结果, length 为负数时长度不定
	 */
	Object decode(InputStream in, long length) throws Exception;
}
