/*
 * Describes one HTTP endpoint as named attributes (protocol, host, port, URI, full URL and a
 * parameter map) and turns them into a GET or POST method. setRequestUrl splits a URL into those
 * parts, while getRequestUrl rebuilds and caches the URL from the parts when none is stored. call
 * builds the method, executes it with the response's client, and lets HttpClientResponse.reset
 * decide whether to stop or try exactly once more. The post flag is fixed at construction.
 */
package world.dragon.common.http.client;

import java.util.Map;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;
import world.dragon.util.ArrayUtilities;
import world.dragon.util.AttrBaseModel;
import world.dragon.util.ISelector;
import world.dragon.util.StringUtils;

/**
 * HTTP执行端点定义
 */
public final class HttpExecuteEndpoint extends AttrBaseModel {

	private static final long		serialVersionUID				= -5258800500868949253L;

	/** 默认协议 */
	public static final String		DEFAULT_PROTOCOL				= "http";
	/** 默认端口 */
	public static final int			DEFAULT_PORT					= 80;
	/** 默认端口 */
	public static final String		DEFAULT_PORT_STR				= "80";
	/** 协议分隔符 */
	public static final String		PROTO_DELIM					= "://";
	/** 协议分隔符长度 */
	public static final int			PROTO_DELIM_LENGTH			= PROTO_DELIM.length();
	/** 可用协议组 */
	public static final String[]	AVAILABLE_PROTOCOL			= { "http" };
	/** REQUEST URL */
	public static final String		HTTP_ENDPOINT_REQUEST_URL		= "HTTP_ENDPOINT_REQUEST_URL";
	/** REQUEST HOST */
	public static final String		HTTP_ENDPOINT_REQUEST_HOST	= "HTTP_ENDPOINT_REQUEST_HOST";
	/** REQUEST PORT */
	public static final String		HTTP_ENDPOINT_REQUEST_PORT	= "HTTP_ENDPOINT_REQUEST_PORT";
	/** REQUEST PROTO */
	public static final String		HTTP_ENDPOINT_REQUEST_PROTO	= "HTTP_ENDPOINT_REQUEST_PROTO";
	/** REQUEST URI */
	public static final String		HTTP_ENDPOINT_REQUEST_URI		= "HTTP_ENDPOINT_REQUEST_URI";
	/** REQUEST PARAMETER */
	public static final String		HTTP_ENDPOINT_REQUEST_PARAMETER	= "HTTP_ENDPOINT_REQUEST_PARAMETER";
	/** REQUEST PROCESS_CHARSET */
	public static final String		HTTP_ENDPOINT_PROCESS_CHARSET		= "HTTP_ENDPOINT_PROCESS_CHARSET";
	/** REQUEST POST */
	public static final String		HTTP_ENDPOINT_POST_REQUEST			= "HTTP_ENDPOINT_POST_REQUEST";

	final boolean					post;

	/**
	 * Constructor
	 */
	public HttpExecuteEndpoint() {
		this(false);
	}

	/**
	 * Constructor
	 *
	 * @param	flag Post
	 */
	public HttpExecuteEndpoint(boolean flag) {
		this.post = flag;
		// Every instance starts with an empty parameter map, which addRequestParameter and
		// getMethod cast and use directly.
		setAttribute(HTTP_ENDPOINT_REQUEST_PARAMETER, new ArrayMap<String, String>());
	}

	@Override
	protected boolean isValidAttrName(String name) {
		// Any attribute name is accepted.
		return true;
	}

	/**
	 * HTTP请求URL
	 *
	 * @param	url URL
	 */
	public final void setRequestUrl(String url) {
		// 1.协议
		int idxProto = url.indexOf(PROTO_DELIM);
		if (idxProto < 0) {
			ExceptionGW.filterMessage(-1, StringUtils.getSequenceMappedMessage("invalid.url.missing.proto.delim", url));
			return;
		}
		// An unsupported protocol is only reported by setRequestProtocol; parsing of host, port
		// and URI still goes on.
		setRequestProtocol(url.substring(0, idxProto));

		// 2.Host
		int idxPort = url.indexOf(":", idxProto + PROTO_DELIM_LENGTH);
		int idxUri = url.indexOf("/", idxProto + PROTO_DELIM_LENGTH);
		if (idxUri < 0) {
			idxUri = url.length();
		}
		if (idxPort > 0 && idxPort < idxUri) {
			setAttribute(HTTP_ENDPOINT_REQUEST_HOST, url.substring(idxProto + PROTO_DELIM_LENGTH, idxPort));
			setAttribute(HTTP_ENDPOINT_REQUEST_PORT, url.substring(idxPort + 1, idxUri));
			setAttribute(HTTP_ENDPOINT_REQUEST_URI, url.substring(idxUri));
		}
		else {
			setAttribute(HTTP_ENDPOINT_REQUEST_HOST, url.substring(idxProto + PROTO_DELIM_LENGTH, idxUri));
			// Without an explicit port, the integer 80 is stored rather than a string.
			setAttribute(HTTP_ENDPOINT_REQUEST_PORT, DEFAULT_PORT);
			setAttribute(HTTP_ENDPOINT_REQUEST_URI, url.substring(idxUri));
		}

		setAttribute(HTTP_ENDPOINT_REQUEST_URL, url);
	}

	/**
	 * 设置远程协议(HTTP)
	 *
	 * @param	protocol 协议字符串
	 */
	public final void setRequestProtocol(String protocol) {
		if (ArrayUtilities.findArrayIndex(AVAILABLE_PROTOCOL, protocol, false) < 0) {
			ExceptionGW.filterMessage(-1, StringUtils.getSequenceMappedMessage("invalid.url.unsupport.protocol", protocol));
			return;
		}

		setAttribute(HTTP_ENDPOINT_REQUEST_PROTO, protocol);
	}

	/**
	 * @param	key 键
	 * @param	value 值
	 */
	@SuppressWarnings("unchecked")
	public final void addRequestParameter(String key, String value) {
		ArrayMap<String, String> map = (ArrayMap<String, String>) getTypedAttribute(HTTP_ENDPOINT_REQUEST_PARAMETER, ArrayMap.class);
		map.put(key, value);
	}

	/**
	 * @return	URL
	 */
	public final String getRequestUrl() {
		String url = null;
		// Locking on this stops two threads from building and storing the URL at the same time.
		synchronized (this) {
			url = getStringAttribute(HTTP_ENDPOINT_REQUEST_URL);
			if (url == null) {
				StringBuffer buffer = null;
				try {
					buffer = ResourceContext.getAppendable();
					buffer.append(getStringAttribute(HTTP_ENDPOINT_REQUEST_PROTO));
					buffer.append(PROTO_DELIM);
					buffer.append(getStringAttribute(HTTP_ENDPOINT_REQUEST_HOST));

					String sPort = getStringAttribute(HTTP_ENDPOINT_REQUEST_PORT);
					if (sPort != null && !sPort.equals(DEFAULT_PORT_STR)) {
						buffer.append(':');
						buffer.append(sPort);
					}

					buffer.append(getStringAttribute(HTTP_ENDPOINT_REQUEST_URI));

					url = buffer.toString();
				}
				finally {
					ResourceContext.recycleAppendable(buffer);
				}

				// The built URL is stored, so later reads return it without rebuilding.
				setAttribute(HTTP_ENDPOINT_REQUEST_URL, url);
			}
		}

		return url;
	}

	/**
	 * @param	selector 选择器
	 * @return	返回值
	 */
	@SuppressWarnings("unchecked")
	public final HttpMethod getMethod(ISelector selector) {
		ArrayMap<String, String> map = (ArrayMap<String, String>) getTypedAttribute(HTTP_ENDPOINT_REQUEST_PARAMETER, ArrayMap.class);
		int length = map.size();
		NameValuePair[] parameters = new NameValuePair[length];
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String value = entry.getValue();
			// A value starting with '@' is a reference: "@id" is replaced by the selector's "id"
			// parameter, or by blank when that is absent.
			NameValuePair pare = new NameValuePair(entry.getKey(), value.startsWith("@") ? selector.getParameter(value.substring(1), Constant.BLANK_STRING) : value);
			// The array is filled from the end, so parameters come out in reverse of the map's
			// iteration order; length ends at 0 when every slot was filled.
			parameters[--length]= pare;
		}

		if (length > 0) {
			ExceptionGW.filterMessage(-1, StringUtils.getSequenceMappedMessage("parameter.remain", String.valueOf(length)));
		}

		// POST sends the pairs as body parameters, while GET puts them in the query string.
		if (post) {
			PostMethod method = new PostMethod(getRequestUrl());
			if (parameters.length > 0) {
				method.addParameters(parameters);
			}
			return method;
		}
		else {
			GetMethod method = new GetMethod(getRequestUrl());
			if (parameters.length > 0) {
				method.setQueryString(parameters);
			}
			return method;
		}
	}

	/**
	 * @param	response HTTP客户端相应
	 * @param	valuePare NameValuePair
	 * @param	selector ISelector
	 * @param	start elapse计时开始
	 * @param	retry 重试
	 * @throws	Throwable Throwable
	 */
	public final void call(HttpClientResponse response, NameValuePair[] valuePare, ISelector selector, long start, boolean retry) throws Throwable {
		HttpMethod method = null;
		try {
			method = getMethod(selector);

			// A negative start means a first call. A retry passes the first attempt's start, so
			// elapsed time spans both attempts.
			long elapseStart = start < 0l ? System.currentTimeMillis() : start;

			int status = -1;
			Throwable thw = null;
			try {
				status = response.getClient().executeMethod(method);
			}
			catch (Throwable err) {
				// A failure to execute is recorded as 417 together with the error, so reset treats
				// it as a non-200 status.
				status = HttpStatus.SC_EXPECTATION_FAILED;
				thw = err;
			}
			if (response.reset(method, status, thw, retry, elapseStart)) {
				return;
			}
			// The retry flag is true here, so reset returns true on the second attempt and
			// recursion stops after one retry.
			call(response, valuePare, selector, elapseStart, true);
		}
		finally {
			// Each attempt releases its own method's connection, after reset has already copied
			// the body.
			close(method);
		}
	}

	private static final void close(HttpMethod method) {
		if (method == null) {
			return;
		}
		method.releaseConnection();
	}
}
