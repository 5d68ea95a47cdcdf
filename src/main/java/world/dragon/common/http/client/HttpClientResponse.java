/*
 * Holds the result of one HTTP execution: status, elapsed time, an error description and the
 * response body buffered in a BufferedRandomAccessStream. reset fills these from a finished method
 * and tells the caller whether the attempt is final. The readers rewind the stream to position 0
 * afterwards, so the body can be read more than once. The same instance and stream are reused
 * across calls, and close releases the stream.
 */
package world.dragon.common.http.client;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;

import world.dragon.common.http.HttpSharedUtil;
import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.io.IOUtil;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.util.ArrayMap;
import world.dragon.util.Descripter;

/**
 * HTTP客户端响应,复用单位执行条件
 */
public final class HttpClientResponse implements Closeable {

	private static final boolean IN_OUT_DEBUG = false;

	final HttpClient						client;
	final BufferedRandomAccessStream		stream			= BufferedRandomAccessStream.getInstance(14);
	final ArrayMap<String, Header>	requestHeader	= new ArrayMap<String, Header>();
	final ArrayMap<String, Header>	responseHeader	= new ArrayMap<String, Header>();
	long									elapseTime;
	int										status;
	String									errorStack;

	/**
	 * @param	c HttpClient
	 * @return	返回值
	 */
	public static final HttpClientResponse getInstance(HttpClient c) {
		return new HttpClientResponse(c);
	}

	/**
	 * Constructor
	 *
	 * @param	c HttpClient
	 */
	public HttpClientResponse(HttpClient c) {
		this.client = c;
	}

	/**
	 * 根据输入参数重新设置此响应
	 *
	 * @param	method Http方法
	 * @param	_status 状态
	 * @param	thw Throwable
	 * @param	retry 重试
	 * @param	start 起始时间
	 * @return	返回值
	 */
	public final boolean reset(HttpMethod method, int _status, Throwable thw, boolean retry, long start) {
		// Returns false only for a non-200 status on a first attempt, leaving every field
		// untouched so the caller can retry; a retry always records its outcome.
		if (_status == HttpStatus.SC_OK || retry) {
			// Do Nothing
		}
		else {
			return false;
		}

		String tmpErrorStack = null;
		int tmpStatus = _status;
		// Elapsed time runs from the caller's start up to now, before the body is copied, so
		// buffering time is not included.
		this.elapseTime = System.currentTimeMillis() - start;
		if (tmpStatus == HttpStatus.SC_OK) {
			// The buffer is cleared first because it still holds the previous response of this
			// reused instance.
			stream.reset();
			OutputStream out = null;
			try {
				out = stream.getOutputStream();
				HttpSharedUtil.copyResponseToStream(method, out);
			}
			catch (Throwable error) {
				// Integer.MAX_VALUE marks a failure while buffering a 200 response, which keeps it
				// apart from any HTTP status.
				tmpStatus = Integer.MAX_VALUE;
				tmpErrorStack = Descripter.makeDescription(error);
			}
			finally {
				ObjectFinalizer.close(out);
			}
		}
		else if (thw != null) {
			tmpErrorStack = Descripter.makeDescription(thw);
		}

		// For a non-200 retry the original status is kept, and errorStack describes the execution
		// error or stays null when there was none.
		this.status = tmpStatus;
		this.errorStack = tmpErrorStack;

		return true;
	}

	/**
	 * @return	返回值
	 */
	public final HttpClient getClient() {
		return client;
	}

	/**
	 * @return	返回值
	 */
	public final long getElapseTime() {
		return elapseTime;
	}
	/**
	 * @return	返回值
	 */
	public final int getStatus() {
		return status;
	}

	/**
	 * @return	返回值
	 */
	public final String getErrorStack() {
		return errorStack;
	}

	/**
	 * @return	返回值
	 */
	public final BufferedRandomAccessStream getStream() {
		return stream;
	}

	/**
	 * @param	dumpResultFile 文件名
	 */
	public final void dumpResponse(String dumpResultFile) {
		File target = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			target = new File(dumpResultFile);
			in = stream.getInputStream();
			out = new FileOutputStream(target);
			IOUtil.copyStream(in, out);
		}
		catch (Throwable thw) {
			thw.printStackTrace();
		}
		finally {
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
			try {
				// Rewinding lets getResponseAsString or another dump read the body from the start.
				stream.setReadPoint(0l);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param	charset charset
	 * @return	返回值
	 * @throws	IOException IO异常
	 */
	public final String getResponseAsString(String charset) throws IOException {
		InputStream in = null;
		try {
			in = stream.getInputStream();
			return IOUtil.readFullyString(in, charset);
		}
		catch (Throwable thw) {
			ExceptionGW.filterThrowable(-1, "extract.response.body.error", thw);
		}
		finally {
			ObjectFinalizer.close(in);
			stream.setReadPoint(0l);
		}

		// Reached only when reading failed and ExceptionGW.filterThrowable returned.
		return null;
	}

	@Override
	public void close() throws IOException {
		ObjectFinalizer.close(stream);
	}
}
