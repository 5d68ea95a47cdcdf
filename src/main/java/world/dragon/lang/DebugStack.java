package world.dragon.lang;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import world.dragon.util.Descripter;

/**
 * 栈构造器
 */
public final class DebugStack {

	/**
	 * 构建栈消息
	 * 
	 * @param message 消息体
	 * @return 栈描述
	 */
	public static final String make(final String message) {
		return make(message, null);
	}

	/**
	 * 构建栈消息
	 * 
	 * @param message 消息体
	 * @param index 栈定义起点
	 * @return 栈描述
	 */
	public static final String make(final String message, final String index) {
		return make(message, index, Constant.BLANK_STRING);
	}

	/**
	 * 构建栈消息
	 * 
	 * @param message 消息体
	 * @param index 栈定义起点
	 * @param cause 异常描述
	 * @return 栈描述
	 */
	public static final String make(final String message, final String index, final Throwable cause) {
		return make(message, index, Descripter.makeDescription(cause));
	}

	/**
	 * 构建栈消息
	 * 
	 * @param message 消息体
	 * @param index 栈定义起点
	 * @param cause 异常消息
	 * @return 栈描述
	 */
	public static final String make(final String message, final String index, final String cause) {
		StringBuffer buffer = null;
		try {

			buffer = ResourceContext.getAppendable();
			// The header line becomes "<message>:<thread name>/<full time>".
			make(buffer, index, message + ":" + Thread.currentThread().getName() + "/" + DebugStack.getFullTime(), cause);
			return buffer.toString();
		} catch (Throwable thw) {
			// If anything goes wrong while building, the result falls back to "message-cause". A
			// null cause prints as "null".
			return message.concat("-").concat(String.valueOf(cause));
		} finally {
			// This runs on both paths so the pooled buffer is handed back. The buffer may still be
			// null if getAppendable failed.
			ResourceContext.recycleAppendable(buffer);
		}
	}

	private static final void make(final Appendable buffer, final String index, final String message, final String cause) throws IOException {
		// A null index starts the listing after this class's own frames.
		generateString(buffer, index == null ? DebugStack.class.getName() : index, message);
		if (cause != null) {
			buffer.append(Constant.LINE_SEPERATOR);
			buffer.append("Cause");
			buffer.append(Constant.LINE_SEPERATOR);
			// The cause text is cut to its first 4000 characters, then "..." is added on its own
			// line.
			if (cause.length() > 4000) {
				buffer.append(cause.substring(0, 4000));
				buffer.append(Constant.LINE_SEPERATOR);
				buffer.append("...");
			} else {
				buffer.append(cause);
			}
		}
	}

	/**
	 * 构建内部快照栈，输出指定类之后的调用栈 <br/>
	 * 
	 * @param buffer 输出缓冲
	 * @param index 栈定义起点类名
	 * @param message 消息体
	 */
	private static final void generateString(final Appendable buffer, final String index, final String message) throws IOException {
		StackTraceElement[] elms = Thread.currentThread().getStackTrace();
		buffer.append(Constant.LINE_SEPERATOR);
		buffer.append(message);
		buffer.append(Constant.LINE_SEPERATOR);
		boolean found = false; // 开始搜寻
		for (int i = 0; i < elms.length; i++) {
			StackTraceElement elm = elms[i];
			// Frames of the index class are never printed, and printing starts after the first one
			// found. If the class is not on the stack, no frames are listed.
			if (elm.getClassName().equals(index)) {
				found = true;
				continue;
			}
			if (found) {
				buffer.append("\tat ");
				buffer.append(elm.toString());
				buffer.append(Constant.LINE_SEPERATOR);
			}
		}

	}

	/**
	 * 全时
	 */
	public static final SimpleDateFormat full_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");// 单线程使用

	/**
	 * This Date is shared and reused. The class lock in getFullTime guards both it and the
	 * non-thread-safe full_time, so full_time should be used only inside that lock.
	 */
	private static final Date myDate = new Date();

	/**
	 * 获取全时间
	 * 
	 * @return 全时间
	 */
	public final static synchronized String getFullTime() {
		myDate.setTime(System.currentTimeMillis());
		return full_time.format(myDate);
	}

}
