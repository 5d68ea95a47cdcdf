package world.dragon.util.jdbc;

import world.dragon.util.CommonConfigure;

/** [JDBC] JDBC 라이브러리 상수 </br>
 */
public final class JdbcAdapterConstant
{
	/* JDBC 입출력 디버그 출력 여부 설정을 등록한다. */
	static
	{
		// Registered with default false, so the echo stays off unless it is configured.
		CommonConfigure.regist("echo.jdbc.inout.debug", "false", "echo.jdbc.inout.debug.desc");
	}
	
	public static final boolean isDebugEcho()
	{
		return CommonConfigure.getBoolean("echo.jdbc.inout.debug");
	}
}
