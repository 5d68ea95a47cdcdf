/*
 * A runtime exception that carries an integer error code, a root message and a chain of messages
 * added as it passes up through callers. The static filter methods either reuse an existing
 * FilteredException and append the new message, or wrap the deepest cause of a throwable. In the
 * second case the code comes from registered filters or from the cause's type. getMessage goes
 * through a replaceable static formatter, while toString shows the composite chain.
 */
package world.dragon.lang;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.List;

import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayMap;

/**
 * 封装后的异常<br/>
 * 
 * 由于RuntimeException 封装时，异常消息会被混淆<br/>
 * 若异常需要有辨识功能，可采用该类进行封装<br/>
 * 
 *
 */
public final class FilteredException extends RuntimeException {

	/**
	 * serial UID
	 */
	private static final long serialVersionUID = 1402870245203095679L;

	public interface ExceptionMessageFormatter {
		/**
		 * 异常信息转述
		 * 
		 * @param filter 封装异常器
		 * @return 信息转述
		 */
		public String format(final FilteredException filter);
	}

	/**
	 * Default format: the root message alone until addMessage has run, then the current message
	 * followed by " caused by [root]".
	 */
	private static ExceptionMessageFormatter formatter = new ExceptionMessageFormatter() {
		@Override
		public String format(final FilteredException exception) {
			StringBuffer buffer = null;
			try {
				buffer = ResourceContext.getAppendable();
				if (exception.currentMessage == null) {
					buffer.append(exception.rootMessage);
				} else {
					buffer.append(exception.currentMessage);
					buffer.append(" caused by [")
							.append(exception.rootMessage).append(']');
				}
				return buffer.toString();
			} finally {
				ResourceContext.recycleAppendable(buffer);
			}
		}
	};

	/**
	 * 设置异常格式化工具
	 * 
	 * @param value
	 */
	public static final void setFormatter(ExceptionMessageFormatter value) {
		formatter = value;
	}

	/**
	 * 错误代码
	 */
	final int errorCode;

	/**
	 * Built once in the constructor from the message and, when a cause is given, that cause's
	 * message.
	 */
	final String rootMessage;

	final Throwable rootCause;

	/**
	 * 整体抛出消息
	 */
	String compositeMessage = null;

	/**
	 * 当前消息
	 */
	String currentMessage = null;

	public FilteredException(final int code, final String message, final Throwable cause) {
		super(message, cause);
		this.errorCode = code;
		this.rootCause = cause;
		// Example: message " read failed " with cause message "timeout" gives "read
		// failed:timeout"; a cause with a null message gives "read failed:null". A null message
		// makes trim throw.
		this.rootMessage =
				cause == null ? message.trim() : (message.trim().concat(":")
						.concat(String.valueOf(cause.getMessage())));
		this.compositeMessage = message.trim();
	}

	/**
	 * 获取根异常
	 * 
	 * @return 异常实例
	 */
	public final Throwable getRootCause() {
		return this.rootCause;
	}

	/**
	 * 获取错误代码
	 * 
	 * @return 错误代码
	 */
	public final int getErrorCode() {
		return this.errorCode;
	}

	/**
	 * 获取根异常消息
	 * 
	 * @return 根异常消息
	 */
	public final String getRootMessage() {
		return this.rootMessage;
	}

	/**
	 * 获取当前异常消息
	 * 
	 * @return 当前异常消息
	 */
	public final String getCurrentMessage() {
		return this.currentMessage;
	}

	@Override
	public String getLocalizedMessage() {
		String msg = ErrorCodeContext.getRepresendErrorMessage(errorCode);
		// When the code maps to a registered constant name, that name and a dash come before the
		// formatted message.
		return msg == null ? this.getMessage() : msg.concat("-").concat(this.getMessage());
	}

	/**
	 * 获取消息描述<br/>
	 * 根部异常与当前异常组合
	 * <pre>
	 * current message
	 * caused by root message
	 * </pre>
	 * 
	 */
	@Override
	public String getMessage() {
		return formatter.format(this);
	}

	/**
	 * 记录当前消息
	 * 
	 * @param message 消息描述对象
	 */
	public final void addMessage(String message) {
		// A repeat of the latest message is dropped, so passing through the same handler twice
		// does not grow the chain.
		if (currentMessage != null && currentMessage.equals(message)) { // 消息未发生变化，则放弃当前消息
			return;
		}
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			buffer.append(message.trim());
			buffer.append('\r');
			buffer.append('\n');
			buffer.append(">> ");
			buffer.append(this.compositeMessage);
			// Example: composite "A", then addMessage("B") gives "B", CR LF, ">> A", so the newest
			// message comes first.
			this.compositeMessage = buffer.toString();
			this.currentMessage = message.trim();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			buffer.append(this.getClass().getName());
			buffer.append(':').append(' ');
			buffer.append(this.compositeMessage);
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/*
	 * 加载主异常辨识器
	 */
	private static final ArrayMap<Object,ExceptionMessageFilter> hash = ArrayMap.getInstance();

	/**
	 * 注册异常过滤器<br>
	 * 
	 * @param mf
	 *            异常过滤器
	 */
	public static final void registFilter(final ExceptionMessageFilter mf) {
		synchronized (hash) {
			// A non-null previous value means a filter with that key was already present; this is
			// only logged at debug level.
			ExceptionMessageFilter dummy = hash.put(mf.getType(), mf);
			if (dummy != null) {
				CommonLogGW.debug(ResourceContext.getBundledMessage("duplicate.message.fillter.assign",
						mf.getType().toString(), mf.toString()));
			}
		}
	}

	/**
	 * 查找出转入异常
	 * 
	 * @param thw 转入异常
	 * @return 描述消息
	 */
	public static final String extractRootMessage(final Throwable thw) {
		if (thw == null) {
			return "empty"; // empty thw
		}
		// Null yields the literal "empty"; a FilteredException yields its root message rather than
		// its formatted getMessage.
		return thw instanceof FilteredException ? ((FilteredException)thw).rootMessage
				: thw.getMessage();
	}

	/**
	 * 封装错误到FilteredException进行传递<br/>
	 * <li>若已封装，则追加本次异常</li>
	 * 
	 * @param code
	 *            错误代码
	 * @param message
	 *            异常描述
	 * @param thw
	 *            需封装的异常
	 */
	public static final FilteredException filter(final int code, final String message, final Throwable thw) {
		if (thw == null) {
			return new FilteredException(code, message, thw);
		}

		// An existing FilteredException keeps its original code; the given code is not used and
		// only the message is appended.
		if (thw instanceof FilteredException) { // 已封装到当前异常
			FilteredException fe = (FilteredException)thw;
			fe.addMessage(message);
			return fe;
		}

		// PRE 查找异常最顶层
		Throwable current = thw;
		Throwable root;
		// Walks the cause chain, following InvocationTargetException targets, until it reaches a
		// throwable without a cause.
		do {
			if (current instanceof InvocationTargetException) {
				root = ((InvocationTargetException) current).getTargetException();
			} else {
				root = current.getCause();
			}

			if (root == null) {
				// Only the internal code -1 lets registered filters and the type checks choose the
				// code; any other code is applied directly to the deepest cause.
				return code == ErrorCodeContext.CODE_CONTEXT_INTERNAL ? filter(message, current) : new FilteredException(code, message, current);
			}
			current = root;
		} while (true);
	}

	/**
	 * 查询指定异常
	 * 
	 * @param thw 异常
	 * @param type 期望异常类型
	 * @return 异常实例，当期望异常在异常栈中时，获取异常实例，否则返回null
	 */
	public static final Throwable filter(final Throwable thw,final Class type) {
		
		// PRE 查找异常最顶层
		Throwable current = thw;

		 do{
			 // The throwable itself is checked before its causes, so the outermost match is
			 // returned.
			 if(type.isInstance(current)){
				 return current;
			 }
			 if (current instanceof InvocationTargetException) {
				current = ((InvocationTargetException) current).getTargetException();
			} else {
				current = current.getCause();
			}
		}while(current != null);
		 
		return null;
	}

	/**
	 * 通过已注册的过滤器或按异常类型封装错误到FilteredException<br/>
	 * 
	 * @param message
	 *            异常描述
	 * @param thw
	 *            需封装的异常
	 */
	public static final FilteredException filter(final String message, final Throwable thw) {
		// Filters are asked in the map's value order, and the first non-null result wins before
		// any type-based code is used.
		List<ExceptionMessageFilter> filters = hash.getValueList();
		final int length = filters.size();
		for (int i = 0; i < length; i++) {
			ExceptionMessageFilter filter = filters.get(i);
			FilteredException msg = filter.filterException(thw);
			if (msg != null) {
				return msg;
			}
		}
		// SocketException is tested before IOException because it is a subclass and would
		// otherwise get the IO code.
		if (thw instanceof SocketException) { // 网络层异常
			return new FilteredException(ErrorCodeContext.CODE_CONTEXT_NETWORK_COMMON, message, thw);
		}
		if (thw instanceof IOException) {
			return new FilteredException(ErrorCodeContext.CODE_CONTEXT_IO_COMMON, message, thw);
		}
		if (thw instanceof SQLException) { // 数据库层异常
			return new FilteredException(ErrorCodeContext.CODE_CONTEXT_JDBC_COMMON, message, thw);
		}
		return new FilteredException(ErrorCodeContext.CODE_CONTEXT_INTERNAL, message, thw);
	}

	public static final String filterMessage(final Throwable thw) {
		List<ExceptionMessageFilter> filters = hash.getValueList();
		final int length = filters.size();
		for (int i = 0; i < length; i++) {
			ExceptionMessageFilter filter = filters.get(i);
			String msg = filter.filterMessage(thw);
			if (msg != null) {
				return msg;
			}
		}
		return thw.getMessage();
	}

	/**
	 * 异常消息过滤器
	 *
	 */
	public static abstract class ExceptionMessageFilter {

		public abstract FilteredException filterException(final Throwable thw);

		public abstract String filterMessage(final Throwable thw);


		/**
		 * The key defaults to the filter's class, so each filter class holds one slot unless
		 * getType is overridden.
		 */
		protected Object getType(){
			return this.getClass();
		}
	}

}
