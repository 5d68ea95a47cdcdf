/*
 * Integer error codes grouped by category, each category a multiple of 65536 so that its upper 16
 * bits name the group. Every category here takes 0xffff as its common code and numbers its
 * specific codes upward from 1. The resource, process, HTTP, pool and FTP codes are plain decimal
 * values that are not derived from a category. load registers a default internal code group and
 * its code 0 in the CommonCodeTable.
 */
package world.dragon.lang;

import java.util.jar.Attributes;

import world.dragon.util.CommonCodeTable;

/**
 * 错误代码表
 *
 */
public final class ErrorCode {


	//------------------------通用错误代码段START-----------------------------
	/**
	 * <PRE>
	 * 定义通用的错误类别
	 * 正值范围						描述
	 * 0-65535						保留区
	 * 65536				数据约束
	 * 131072				JDBC
	 * 196608				网络连接
	 * 262144				通信
	 * 327680				存储
	 * 983040				内部
	 * </PRE>
	 */
	public static final int CATAGORY_INTERNAL = 65536 * 15;

	/**
	 * Example: 983040 + 65535 = 1048575, hex 0xFFFFF, the last value inside the internal category.
	 */
	public static final int CODE_INTERNAL = CATAGORY_INTERNAL + 0xffff;
	//
	/**
	 * 数据约束
	 */
	public static final int CATAGORY_DATA_CONSTRAINT = 65536;

	/**
	 * 65536 + 65535 = 131071 (0x1FFFF); ConstraintChecker reports this code.
	 */
	public static final int CODE_DATA_CONSTRAINT_COMMON = CATAGORY_DATA_CONSTRAINT + 0xffff;
	public static final int CODE_DATA_CONSTRAINT_DEFINE = CATAGORY_DATA_CONSTRAINT + 1;

	// ------------------------通用错误代码段END-------------------------------

	//------------------------数据库-----------------------------
	/**
	 * JDBC类别
	 */
	public static final int CATAGORY_JDBC = 65536 * 2;

	/**
	 * JDBC 通用错误
	 */
	public static final int CODE_JDBC_COMMON = CATAGORY_JDBC + 0xffff;

	/**
	 * JDBC查询错误语句
	 */
	public static final int CODE_JDBC_QUERY = CATAGORY_JDBC + 1;
	/**
	 * SQL句法错误
	 */
	public static final int CODE_JDBC_QUERY_SYNTAX_ERROR = CATAGORY_JDBC + 2;
	/**
	 * SQL唯一约束
	 */
	public static final int CODE_JDBC_UNIQUE_CONSTRAINT_ERROR = CATAGORY_JDBC + 3;
	/**
	 * SQL非空约束
	 */
	public static final int CODE_JDBC_NOT_NULL_CONSTRAINT_ERROR = CATAGORY_JDBC + 4;
	/**
	 * 语句表
	 */
	public static final int CODE_JDBC_PATCH = CATAGORY_JDBC + 5;
	/**
	 * 语句表 语句流错误
	 */
	public static final int CODE_JDBC_PATCH_STREAM_ERROR = CATAGORY_JDBC + 6;

	/**
	 * 语句表 结果集错误
	 */
	public static final int CODE_JDBC_PATCH_RESULTSET_ERROR = CATAGORY_JDBC + 7;

	/**
	 * 资源耗尽
	 */
	public static final int CODE_JDBC_RESOURCE_EXHAUSTED = CATAGORY_JDBC + 8;

	//------------------------网络连接-----------------------------
	public static final int CATAGORY_NETWORK_COMMON = 65536 * 3;

	/**
	 * 196608 + 65535 = 262143, one below the communication category at 262144.
	 */
	public static final int CODE_NETWORK_COMMON = CATAGORY_NETWORK_COMMON + 0xffff;

	//------------------------通信包-----------------------------
	public static final int CATAGORY_COMMUNICATION = 65536 * 4;

	public static final int CODE_COMMUNICATION_COMMON = CATAGORY_COMMUNICATION + 0xffff;

	//------------------------存储-----------------------------
	public static final int CATAGORY_STORAGE = 65536 * 5;

	/**
	 * Equals 327680 + 65535 = 393215, the common slot of the storage category.
	 */
	public static final int CATAGORY_STORAGE_COMMON = CATAGORY_STORAGE + 0xffff;

	public static final int CATAGORY_STORAGE_ORGANIZE_STREAM_ERROR = CATAGORY_STORAGE + 1;

	/**
	 * 40000 and 40001 are below 65536, so masking off their low 16 bits gives 0.
	 */
	public static final int CODE_RESOURCE_COMMON = 40000;

	/**
	 * 资源未找到
	 */
	public static final int CODE_RESOURCE_NOT_FOUND = 40001;

	//------------------------流程处理-----------------------------
	public static final int CODE_PROCESS_EXECUTE_COMMON = 80000;

	/**
	 * 流转中断
	 */
	public static final int CODE_PROCESS_EXECUTE_TRANSITION_ROUTE_FAIL = 81000;

	/**
	 * 流程强制终结
	 */
	public static final int CODE_PROCESS_EXECUTE_PROCESS_TERMINATE_COMMON = 89000;

	//------------------------HTTP-----------------------------
	public static final int CODE_HTTP_COMMON = 91000;

	/**
	 * 91000 + 10 = 91010; masking it with 0xffff0000 gives 65536, the same value as the
	 * data-constraint category.
	 */
	public static final int CODE_HTTP_RESPONSE_READ_ERROR = CODE_HTTP_COMMON + 10;

	//------------------------Pool-----------------------------
	public static final int CODE_POOL_COMMON = 92000;

	/**
	 * open 时当前实例状态无效
	 */
	public static final int CODE_POOL_OPEN_INVALID_STATE = CODE_POOL_COMMON + 10;

	/**
	 * close 时当前实例状态无效
	 */
	public static final int CODE_POOL_CLOSE_INVALID_STATE = CODE_POOL_COMMON + 20;

	//------------------------FTP-----------------------------
	public static final int CODE_FTP_COMMON = 93000;

	/**
	 * FTP codes step by 10 per operation, with +1 for the refused variant: 93010 and 93011 for
	 * connect.
	 */
	public static final int CODE_FTP_CONNECT_FAIL = CODE_FTP_COMMON + 10;

	public static final int CODE_FTP_CONNECT_REFUSED = CODE_FTP_COMMON + 11;

	public static final int CODE_FTP_AUTH_FAIL = CODE_FTP_COMMON + 20;

	public static final int CODE_FTP_AUTH_REFUSED = CODE_FTP_COMMON + 21;

	public static final int CODE_FTP_STORE_FAIL = CODE_FTP_COMMON + 30;

	public static final int CODE_FTP_STORE_REFUSED = CODE_FTP_COMMON + 31;

	//----------------错误返回码分组码段------------

	public static final String INTERNAL_ERROR_GROUP = "internal";

	/**
	 * The internal group is registered under its resource key before code 0 is added under the
	 * same group name.
	 */
	public static final void load(final Attributes attr) {

		final CommonCodeTable table = CommonCodeTable.getTable();

		// load internal default error group
		table.registCodeGroup(INTERNAL_ERROR_GROUP, "code.group.internal");

		// init default error code
		table.registCode(INTERNAL_ERROR_GROUP, "0", "code.code.unknown", "code.code.unknown.desc");

	}

}
