/*
 * Binds integer parameters by parsing the value's trimmed text as a long, and reads them back with
 * getLong. The type switch and the string option are handled by NumericTypeColumnHandler.
 */
package world.dragon.util.jdbc.extractor;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.StringUtils;

public final class IntegerTypeColumnHandler extends NumericTypeColumnHandler
{
	private static final boolean INNER_DEBUG = false ;
	
	@Override
	protected final Object _extractCallableStatement( CallableStatement cs , int index ) throws SQLException
	{
		return cs.getLong( index ) ;
	}
	
	
	@Override
	protected Object _extractResultSet( ResultSet rs , int index ) throws SQLException
	{
		return rs.getLong( index ) ;
	}
	

	@Override
	public void setStatement( PreparedStatement stmt , int index , int type , Object obj ) throws SQLException
	{
		String value = StringUtils.trim( obj ) ;
		
		Long longValue = null ;
		
		try
		{
			// Blank text binds as 0, and "  42 " trims to "42" and parses to 42. Text such as
			// "3.5" or "12a" fails Long parsing.
			longValue = value.length() == 0 	? 0L :	Long.valueOf( value ).longValue() ;
		}
		catch ( Throwable thw )
		{
			// On a parse failure the error is passed to ExceptionGW, and the method returns
			// without binding this index.
			ExceptionGW.filterThrowable( ResourceContext.getBundledMessage( "parse.numeric.error" , value )  , thw );
			return ;
		}
		
		switch( type )
		{
			// TINYINT and SMALLINT are bound with setInt, which keeps only the low 32 bits of the
			// long; every other type uses setLong.
			case Types.TINYINT:
			case Types.SMALLINT:
				stmt.setInt( index , longValue.intValue() ) ;
				break;
				
			default:
				stmt.setLong( index , longValue ) ;
				break;
		}
			
	}
	
	@Override
	public final int getType()
	{
		return 2 ;
	}

	
}
