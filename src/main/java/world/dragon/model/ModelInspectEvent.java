/*
 * Holds one inspection finding as fixed values: the model concerned, a numeric type code, a
 * message and an optional Throwable, passed to each ModelInspectEventListener.
 */
package world.dragon.model;

import world.dragon.util.Descripter;

/**
 * 模型检查事件
 * */
public final class ModelInspectEvent {

	//错误所在模型
	final AttributeModel model;

	//错误原因描述类型
	final int type;
	//错误消息
	final String message;
	//处理异常
	final Throwable stack;
	
	public ModelInspectEvent(AttributeModel model,
			int type,
			String message,
			Throwable stack) {
		this.model = model;
		this.type = type;
		this.message = message;
		this.stack = stack;
	}

	/**
	 * 获得错误所在模型
	 * */
	public final AttributeModel getModel() {
		return this.model;
	}

	/**
	 * 获得错误描述类型
	 * */
	public final int getType() {
		return this.type;
	}

	/**
	 * 获得错误消息
	 * */
	public final String getMessage() {
		return this.message;
	}

	/**
	 * 获得错误堆栈信息
	 * */
	public final Throwable getStack() {
		return this.stack;
	}

	/**
	 * 打印堆栈信息
	 * */
	public final void printStackTrace() {
		// The stack is optional; NodeModelHandler passes null for its checks, and then nothing is
		// printed.
		if(this.stack == null)return;
		this.stack.printStackTrace();
	}

	@Override
	public String toString(){
		// Joins the message and the Throwable's description with a CRLF; a null message appears as
		// the text null.
		return (this.message + ":\r\n") + Descripter.makeDescription(this.stack);
	}
}
