package world.dragon.lang;

import java.lang.reflect.InvocationTargetException;

import world.dragon.event.DebugEchoEvent;
import world.dragon.util.Descripter;
import world.dragon.util.StringUtils;

/**
 * 异常处理器<br>
 * 
 * 若要重定义行为，继承该类即可．<br>
 * 默认的异常处理器使用<b>Exception</b>进行异常封装<br>
 * 
 */
public abstract class ExceptionGW {


	/**
	 * With the default handler, every message and throwable call ends in a thrown
	 * FilteredException. The ignore calls only echo, and only when DebugEchoEvent is enabled.
	 */
	private static ExceptionGW instance = new ExceptionGW() {
		@Override
		public final void ignoreException(Throwable thw) {
			if(DebugEchoEvent.isEnable()){
				DebugEchoEvent.fire(ResourceContext.getBundledMessage("bypass.exception", Descripter.makeDescription(thw)));
			}
		}
		
		@Override
		public void ignoreException(Throwable thw, String message) {
			if(DebugEchoEvent.isEnable()){
				DebugEchoEvent.fire(ResourceContext.getBundledMessage("bypass.exception", message, Descripter.makeDescription(thw)));
			}
		}
		
		@Override
		public Exception convertException(Throwable thw) {
			if(thw instanceof Exception){
				return (Exception) thw;
			}else{
				// Errors and other non-Exception throwables are wrapped, keeping the original as
				// the cause.
				return new Exception(thw.getMessage(), thw);
			}
		}
		
		@Override
		public void message(int code, String message) throws RuntimeException {
			throwable(code,message,null);
		}

		@Override
		public void message(String message) throws RuntimeException {
			// -1 equals ErrorCodeContext.CODE_CONTEXT_INTERNAL. With that code,
			// FilteredException.filter classifies the innermost cause by registered filters and by
			// exception type.
			message(-1, message);
		}

		@Override
		public void message(String message, String... strings) throws RuntimeException {
			message(-1, StringUtils.getSequenceMappedMessage(message, strings));
		}

		@Override
		public void message(int code, String message, String... strings) throws RuntimeException {
			message(code, StringUtils.getSequenceMappedMessage(message, strings));
		}

		@Override
		public void throwable(int code, String message, Throwable thw) throws RuntimeException {
			// If thw is already a FilteredException, that same instance gets the message appended
			// and is thrown, so its own code wins over code.
			FilteredException fe = FilteredException.filter(code,message,thw);
			if(fe != null){
				throw fe;
			}
			throw new FilteredException(code,message, thw);
		}

		@Override
		public String extractRootMessage(Throwable thw) {
			// The default handler always answers null. FilteredException.extractRootMessage is a
			// separate lookup.
			return null;
		}

		@Override
		public void throwable(String message, Throwable thw) throws RuntimeException {
			throwable(-1,message, thw);
		}
	};

	/**
	 * 设置异常处理器
	 * 
	 * @param instance
	 */
	public static final void setInstance(final ExceptionGW instance) {
		// The field is read on every static call, so a replacement takes effect for all later
		// calls through this class.
		ExceptionGW.instance = instance;
	}

	/**
	 * 获取当前异常处理器
	 * 
	 * @return
	 */
	public static final ExceptionGW getInstance() {
		return instance;
	}

	/**
	 * 按消息封装
	 *
	 * @param message 需封装的消息
	 *
	 */
	public static final void filterMessage(final String message) throws RuntimeException {
		// Each static entry point delegates to whatever handler is installed at call time. With
		// the default handler, these filter methods never return normally.
		instance.message(message);
	}

	/**
	 * 按消息封装
	 *
	 * @param message 需封装的消息
	 * @param strings
	 *
	 */
	public static final void filterMessage(final String message, final String... strings) throws RuntimeException {
		instance.message(message, strings);
	}

	/**
	 * 按消息封装
	 *
	 * @param code 错误代码
	 * @param message 需封装的消息
	 *
	 */
	public static final void filterMessage(final int code, final String message) throws RuntimeException {
		instance.message(code,message);
	}

	/**
	 * 按消息封装
	 *
	 * @param code 错误代码
	 * @param message 需封装的消息
	 * @param strings
	 *
	 */
	public static final void filterMessage(final int code, final String message, final String... strings) throws RuntimeException {
		instance.message(code, message, strings);
	}

	/**
	 * 封装异常,并追加消息（已过滤过的异常）
	 * 
	 * @param message 需追加的消息
	 * @param thw 需封装的异常
	 */
	public static final void filterThrowable(final String message, final Throwable thw) throws RuntimeException {
		instance.throwable(message, thw);
	}

	/**
	 * 封装异常<br/>
	 * 错误代码在两种情况下生效: 1.filter为null; 2.filter非包装错误（即类型非{@link FilteredException}）<br/>
	 * 
	 * @param code 错误代码
	 * @param message 默认异常消息
	 * @param thw 异常实例
	 */
	public static final void filterThrowable(final int code, final String message, final Throwable thw) throws RuntimeException {
		instance.throwable(code, message, thw);
	}

	/**
	 * 对异常做包装
	 * 
	 * @param thw 异常实例
	 * @return 异常对象
	 */
	public static final Exception filterException(final Throwable thw) {
		return instance.convertException(thw);
	}

	/**
	 * 忽略异常，常用在catch读取方法中．仅提示异常
	 * 
	 * @param thw
	 *            异常
	 */
	public static final void ignore(final Throwable thw) {
		instance.ignoreException(thw);
	}

	/**
	 * 忽略异常，常用在catch读取方法中．仅提示异常
	 * 
	 * @param thw
	 *            异常
	 * @param message
	 *            消息
	 */
	public static final void ignore(final Throwable thw, final String message) {
		instance.ignoreException(thw, message);
	}

	/**
	 * 查询异常根消息
	 * 
	 * @param thw
	 *            异常对象
	 * @return 根消息
	 */
	public static final String getRootMessage(final Throwable thw) {
		return instance.extractRootMessage(thw);
	}

	/**
	 * 获取错误类别
	 */
	public static final int getErrorCatagory(final Throwable thw) {
		// This follows getCause only, not InvocationTargetException targets. It stops at the
		// outermost FilteredException and returns its code's category. thw must not be null.
		Throwable before = thw;
		Throwable current = null;
		while (true) {
			if (before instanceof FilteredException) {
				return ErrorCodeContext.getCatagory(((FilteredException)before).getErrorCode());
			}
			current = before.getCause();
			// PRE 自当前节点追溯，遇到外层异常类别则返回
			if (current == null) {
				return ErrorCodeContext.CATAGORY_UNDEFINE;
			}
			before = current;
		}

	}

	/**
	 * 追溯Throwable的根对象<br/>
	 * 传递的对象必须为构造List的根<br/>
	 */
	public static final Throwable getRoot(final Throwable thw) {
		// Unlike getErrorCatagory, this unwraps InvocationTargetException targets. It returns the
		// innermost throwable, or thw itself when it has no cause.
		Throwable before = thw;
		Throwable current = null;
		do {
			if (before instanceof InvocationTargetException) {
				current = ((InvocationTargetException)before).getTargetException();
			} else {
				current = before.getCause();
			}
			if (current == null) {
				return before;
			}
			before = current;
		} while (true);

	}

	/**
	 * 按消息封装
	 * 
	 * @param message
	 *            需封装的消息
	 */
	public abstract void message(final String message)throws RuntimeException;

	/**
	 * 按消息封装
	 * 
	 * @param message
	 *            需封装的消息
	 * @param strings
	 */
	public abstract void message(final String message, final String... strings)throws RuntimeException;

	/**
	 * 按消息封装
	 * 
	 * @param message
	 *            需封装的消息
	 */
	public abstract void message(final int code, final String message)throws RuntimeException;


	/**
	 * 按消息封装
	 * 
	 * @param code 错误代码
	 * @param message
	 *            需封装的消息
	 * @param strings
	 */
	public abstract void message(final int code,final String  message, final String... strings)throws RuntimeException;


	/**
	 * 封装异常,并追加消息
	 * 
	 * @param message
	 *            需追加的消息
	 * @param thw
	 *            需封装的异常
	 */
	public abstract void throwable(final String message, final Throwable thw) throws RuntimeException;


	/**
	 * 封装异常<br/>
	 * 错误代码在两种情况下生效: 1.filter为null; 2.filter非包装错误（即类型非{@link FilteredException}）<br/>
	 * 
	 * @param errorCode 错误代码
	 * @param message 默认异常消息
	 * @param thw 异常实例
	 */
	public abstract void throwable(final int errorCode,final String message, final Throwable thw) throws RuntimeException;

	/**
	 * 对异常做包装
	 * 
	 * @param exception 异常实例
	 * @return 异常对象
	 */
	public abstract Exception convertException(final Throwable exception);

	/**
	 * 忽略异常，常用在catch读取方法中．且不记录
	 * 
	 * @param exception 异常及其消息
	 */
	public abstract void ignoreException(final Throwable exception);

	/**
	 * 忽略异常，常用在catch读取方法中．仅提示异常
	 * 
	 * @param exception 异常及其消息
	 * @param message 指定异常消息
	 */
	public abstract void ignoreException(final Throwable exception, final String message);

	/**
	 * 查询异常根消息
	 * 
	 * @param thw
	 *            异常对象
	 * @return 根消息
	 */
	public abstract String extractRootMessage(final Throwable thw);
}
