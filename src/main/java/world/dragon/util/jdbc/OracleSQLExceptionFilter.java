/*
 * Turns an Oracle SQLException into a FilteredException with code 131073 and a shortened message;
 * load registers one instance with FilteredException. Non-SQL throwables give null.
 */
package world.dragon.util.jdbc;

import java.sql.SQLException;
import java.util.jar.Attributes;

import world.dragon.lang.FilteredException;
import world.dragon.util.StringUtils;

/** [JDBC] Oracle 발생된 SQLException</br>
 */
public final class OracleSQLExceptionFilter extends SQLExceptionFilter
{
	public static final String INDEX = "ORA-";
	
	/**
	 * @param attr
	 */
	public static final void load(Attributes attr)
	{
		FilteredException.registFilter(new OracleSQLExceptionFilter());
	}
	
	OracleSQLExceptionFilter()
	{
	}
	
	/**
	 * @param thw
	 * @return
	 */
	@Override
	public FilteredException filterException(Throwable thw)
	{
		if(!(thw instanceof SQLException))
		{
			return null;
		}
		
		SQLException se = (SQLException)thw;
		String message = filterMessage(se);
		
		return new FilteredException(131073, message, se);
	}
	
	/**
	 * @param thw
	 * @return
	 */
	@Override
	public String filterMessage(Throwable thw)
	{
		int idx = -1;
		int idxNext = -1;
		
		String message =StringUtils.trim(thw.getMessage());
		// Each leading "ORA-xxxxx:" prefix is removed in turn; if a prefix has no colon, the loop
		// stops and keeps the text as it is.
		while(message.startsWith(INDEX) )
		{
			idx = message.indexOf(':');
			if(idx < 0)
			{
				break;
			}
			
			message = StringUtils.trim(message.substring(idx+1));
		}
		
		idxNext = message.indexOf(INDEX, INDEX.length());
		return idxNext < 0 ? message : message.substring(0, idxNext);
	}
}
