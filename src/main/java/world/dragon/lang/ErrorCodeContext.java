/*
 * Maps error codes to the names of constants on this class and on registered classes, and derives
 * a code's category from its upper 16 bits. Two ClassConstantsMap tables, built from the CODE_ and
 * CATAGORY_ prefixes, hold the lookups. Registration methods are synchronized and add to those
 * tables. getCatagory returns a category only when it is in the table, otherwise
 * CATAGORY_UNDEFINE.
 */
package world.dragon.lang;

import world.dragon.util.ClassConstantsMap;

/**
 * 错误代码描述器<br/>
 * 
 * 对于错误代码，应当由高十六位的分类标志码和分类内的代码构成<br/>
 * 低十六位:涵盖了65535个异常错误代码<br/>
 * 低十六位:
 * <pre>
 * (无) 0000 01010000 11101110
 * (有) 0101 00000000 00000000
 * </pre>
 * 
 *
 */
public final class ErrorCodeContext {

	/**
	 * 错误分类码掩码
	 */
	private static final int MASK_CATAGORY = 0xffff0000;

	/**
	 * 扩展分类码分类校验位
	 */
	private static final int EXTEND_CATAGORY_CHECK_MASK = 0xfffff;

	// ---------------------以下为常用的错误分类
	/**
	 * 未定义错误分类
	 */
	public static final int CATAGORY_UNDEFINE = 0xffffffff;

	/**
	 * 上下文相关错误
	 */
	public static final int CATAGORY_CONTEXT = 0xffff0000;

	// ---------------------以下为常用的错误代码定义
	/**
	 * 网络通信异常
	 */
	public static final int CODE_CONTEXT_NETWORK_COMMON = -65535;

	/**
	 * IO通信异常
	 */
	public static final int CODE_CONTEXT_IO_COMMON = CATAGORY_CONTEXT + 2;

	/**
	 * 数据库异常
	 */
	public static final int CODE_CONTEXT_JDBC_COMMON = CATAGORY_CONTEXT + 3;

	/**
	 * 系统内部通用异常
	 */
	public static final int CODE_CONTEXT_INTERNAL = -1;

	/**
	 * 消息表
	 */
	private static final ClassConstantsMap CODE_MAP = new ClassConstantsMap(ErrorCodeContext.class, "CODE_");

	/**
	 * 分类表
	 */
	private static final ClassConstantsMap CATAGORY_MAP = new ClassConstantsMap(ErrorCodeContext.class, "CATAGORY_");

	/**
	 * 获取内置错误代表的异常消息
	 * 
	 * @param errorCode
	 *            错误代码
	 * @return 异常消息
	 */
	public static final String getRepresendErrorMessage(final int errorCode) {
		return CODE_MAP.getConstantName(errorCode);
	}

	/**
	 * 获取错误代码的分类
	 * 
	 * @param errorCode
	 *            指定的错误代码
	 * @return 所归属的分类，如果无该分类，则返回-1
	 */
	public static final int getCatagory(int errorCode) {
		// Example: CODE_CONTEXT_IO_COMMON is 0xffff0002; masking leaves 0xffff0000, which is
		// CATAGORY_CONTEXT, so that is returned.
		int cata = errorCode & MASK_CATAGORY;
		if (CATAGORY_MAP.containConstantKey(cata)) {
			return cata;
		}
		return CATAGORY_UNDEFINE;
	}

	/**
	 * 注册新的错误分类<br/>
	 * 是否存在合法性校验，如果存在异常的分类，则抛出异常<br/>
	 * 
	 * @param desc 错误分类描述
	 * @param catagory 错误分类
	 */
	public static final synchronized void registErrorCatagory(final String desc, final int catagory) {
		// The check covers the low 20 bits, so a category must be a multiple of 0x100000; 0x100000
		// passes while 0x10000 throws.
		if ((catagory & EXTEND_CATAGORY_CHECK_MASK) != 0) {
			throw new RuntimeException("invalid catagory:" + Integer.toHexString(catagory));
		}
		CATAGORY_MAP.registConstant(desc, catagory);
	}

	/**
	 * 注册错误代码对象
	 * 
	 * @param clazz
	 *            代码字段
	 */
	public static final synchronized void registErrorCodeClass(final Class<?> clazz) {
		CODE_MAP.appendConstants(clazz, "CODE_");
		CATAGORY_MAP.appendConstants(clazz, "CATAGORY_");
	}

}
