/*
 * Handles floating-point columns. Reads fetch the column as text and pass it through
 * NumberUtil.filterDouble, and binds parse the trimmed value as a double.
 */
package world.dragon.util.jdbc.extractor;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.NumberUtil;
import world.dragon.util.StringUtils;

public final class RealTypeColumnHandler extends NumericTypeColumnHandler
{
	private static final boolean INNER_DEBUG = false ;
	
	@Override
	protected Object _extractCallableStatement( CallableStatement cs , int index ) throws SQLException
	{
		String value = cs.getString( index ) ;

		return NumberUtil.filterDouble( value );
	}

	@Override
	protected Object _extractResultSet( ResultSet rs , int index ) throws SQLException
	{
		return NumberUtil.filterDouble( rs.getString( index ) );
	}

	@Override
	public void setStatement( PreparedStatement stmt , int index , int type , Object obj )
			throws SQLException
	{
		String value = StringUtils.trim(obj) ;
		
		Double longValue = null ;
		
		try
		{
			// Blank text binds as 0.0, so "" and "  " both give 0.0, while " 1.5 " gives 1.5.
			longValue = value.length() == 0 ? 0.0D : Double.valueOf( value ).doubleValue() ;
		}
		catch ( Throwable thw )
		{
			// A value that Double.valueOf rejects is reported through ExceptionGW, and the
			// parameter is left unbound.
			ExceptionGW.filterThrowable( ResourceContext.getBundledMessage( "parse.numeric.error" , value ) , thw );
			return ;
		}
		
		switch( type )
		{
			// Only Types.FLOAT narrows to float through setFloat; every other type, including
			// DOUBLE and REAL, is bound with setDouble.
			case Types.FLOAT:
				stmt.setFloat( index , longValue.floatValue() ) ;
				break;
				
			default:
				stmt.setDouble( index , longValue );
				break;
		}
	}

	@Override
	public int getType()
	{
		return 3 ;
	}

}
