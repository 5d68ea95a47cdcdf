/*
 * Base for formatters: format creates one Format from the subclass on first use, then formats
 * whatever convert makes of the input. format is synchronized because that single Format instance
 * is shared, and java.text.Format is not thread-safe.
 */
package world.dragon.text;

import java.text.Format;

import world.dragon.annotation.MemberField;

/**
 * (格式化处理提供基类)
 */
public abstract class FormatProvider <T>{

	/**
	 * 整数
	 */
	static public final int TYPE_INTEGER = 1;
	
	/**
	 * 实数
	 */
	static public final int TYPE_REAL = 2;

	
	/**
	 * Null until the first format call, then reused for the life of the object.
	 */
	Format format = null;

	public final synchronized String format(Object obj){

		if(format == null){
			format = this.createFormat();
		}

		return format.format(convert(obj));
	}

	protected abstract Format createFormat();
	
	
	protected final int getType(){
		return this.type;
	}
	
	protected abstract T convert(Object obj);
	
	/**
	 * 数字 1 为整数格式, 2 实数格式
	 */
	@MemberField(elementName = "type")
	int type = 0;


}
