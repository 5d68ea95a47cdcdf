/*
 * Turns a SQLException into a FilteredException with code 131073 and the driver message trimmed;
 * load registers one instance with FilteredException. Anything that is not a SQLException gives
 * null.
 */
package world.dragon.util.jdbc;

import java.sql.SQLException;
import java.util.jar.Attributes;

import world.dragon.lang.FilteredException;
import world.dragon.util.StringUtils;

/** [JDBC] MSSQL 2005 발생된 SQLException</br>
 */
public final class MSSql2005ExceptionFilter extends SQLExceptionFilter
{

	/**
	 * @param attr
	 */
	public static final void load(Attributes attr)
	{
		FilteredException.registFilter(new MSSql2005ExceptionFilter());
	}
	
	MSSql2005ExceptionFilter()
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
		// Only surrounding whitespace is removed; the rest of the driver message stays as it is.
		return StringUtils.trim(thw.getMessage());
	}
}
