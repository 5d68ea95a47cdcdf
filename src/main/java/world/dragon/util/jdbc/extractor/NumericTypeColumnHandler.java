/*
 * Shared read logic for numeric handlers. Both extract methods accept only the integer and float
 * parameter types. They then either return the raw column text, when forceConvertString is set, or
 * delegate to the subclass hooks. Any other type is reported through ExceptionGW and yields null
 * if that call returns. Binding is left to each subclass.
 */
package world.dragon.util.jdbc.extractor;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import world.dragon.annotation.MemberField;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.service.bpel.param.ParamConstants;

/**
 * 
 * 数值类型
 *
 */
public abstract class NumericTypeColumnHandler extends ColumnHandler
{

	@Override
	public final Object extractCallableStatement( CallableStatement cs , int index ,int type ) throws SQLException
	{
		switch( type )
		{
			case ParamConstants.TYPE_INTEGER:
			case ParamConstants.TYPE_FLOAT:
				if( forceConvertString ) 
					return cs.getString( index );
				else
					return _extractCallableStatement( cs , index );
				
			default:
				ExceptionGW.filterMessage( -1 , ResourceContext.getBundledMessage( "unhandle.type" , String.valueOf( type ) ) );
				return null ;
		}
	}

	
	/**
	 * Subclass hook, called only after the type check passes and only when forceConvertString is
	 * false.
	 */
	protected abstract Object _extractCallableStatement( CallableStatement cs , int index ) throws SQLException;



	@Override
	public final Object extractResultSet( ResultSet rs , int index ,int type ) throws SQLException
	{
		switch ( type )
		{
			case ParamConstants.TYPE_INTEGER:
			case ParamConstants.TYPE_FLOAT:
				if( forceConvertString ) 
					return rs.getString( index );
				else
					return _extractResultSet( rs , index );

			default:
				ExceptionGW.filterMessage( -1 , ResourceContext.getBundledMessage( "unhandle.type" , String.valueOf( type ) ) );
				return null;
		}
	}
	
	
	protected abstract Object _extractResultSet( ResultSet rs , int index ) throws SQLException;



	
	/**
	 * When true, both extract methods return the getString output and skip the subclass
	 * conversion.
	 */
	@MemberField
	private boolean forceConvertString = false ;
}
