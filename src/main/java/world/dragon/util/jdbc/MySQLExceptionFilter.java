/*
 * Turns a MySQL SQLException into a FilteredException whose code and bundled message depend on the
 * vendor error code; load registers one instance with FilteredException. Non-SQL throwables give
 * null.
 */
package world.dragon.util.jdbc;

import java.sql.SQLException;
import java.util.jar.Attributes;

import world.dragon.lang.FilteredException;
import world.dragon.lang.ResourceContext;

/** [JDBC] MySQL 발생된 SQLException</br>
 */
public final class MySQLExceptionFilter extends SQLExceptionFilter
{

	/**
	 * @param attr
	 */
	public static final void load(Attributes attr)
	{
		FilteredException.registFilter(new MySQLExceptionFilter());
	}
	
	MySQLExceptionFilter()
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
		int code = se.getErrorCode();
		String message = filterMessage(se);
		
		// Error code 1062 maps to 131075 with the unique-constraint message; every other code maps
		// to 131073, and its number is included in the message.
		switch(code)
		{
		case 1062: return new FilteredException(131075, 
			ResourceContext.getBundledMessage("unique.constraint.error", message), se);
		default: return new FilteredException(131073, 
			ResourceContext.getBundledMessage("undefined.error.code", message, String.valueOf(code)), se);
		}
	}
	
	/**
	 * @param thw
	 * @return
	 */
	@Override
	public String filterMessage(Throwable thw)
	{
		return thw.getMessage();
	}
}
