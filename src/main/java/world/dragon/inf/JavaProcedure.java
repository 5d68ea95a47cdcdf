package world.dragon.inf;

import java.util.Map;

/**
 * <pre>
 *  程式: JavaProcedure.java
 *  描述: Java程序校正介面.
 * </pre>
 */
public interface JavaProcedure {

	/**
	 * 程式正確執行狀態.
	 */
	public static final String OK = "OK";

	/**
	 * The return type is Object; nothing here ties the result to OK.
	 */
	public Object invoke(Map<String, Object> container, Object regionObject);

}
