/*
 * Groups column handlers by type number and routes reads and binds to them, falling back to plain
 * string access when no handler matches a type. Validation links each handler back to this
 * extractor, builds handlerMap and, unless auto is off, registers the extractor with the shared
 * context. isValidTarget lets the context pick an extractor by comparing a driver name or an
 * object's class name against the configured prefix.
 */
package world.dragon.util.jdbc.extractor;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import world.dragon.annotation.MemberField;
import world.dragon.annotation.ValidationMethod;
import world.dragon.event.DebugEchoEvent;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.jdbc.JdbcAdapterConstant;

public final class ColumnValueExtractor
{
	public final String getName()
	{
		return name;
	}

	public final String getDesc()
	{
		return desc;
	}

	public final boolean isDefaultEntry()
	{
		return defaultEntry;
	}

	public final int getPriority()
	{
		return priority;
	}
	
	/**
	 * A null input or a missing prefix never matches, and a prefix starting with "*" matches any
	 * non-null object. A String is compared as itself and anything else by its class name, so
	 * prefix "a.b." matches both the string "a.b.Driver" and an instance of class a.b.Driver.
	 */
	public final boolean isValidTarget( Object obj )
	{
		if( obj == null )
			return false ;
		
		if( packagePrefix == null )
			return false ;
		
		if( packagePrefix.startsWith( "*" ) )
			return true ;
		
		return obj instanceof String ? obj.toString().startsWith( packagePrefix ) : obj.getClass().getName().startsWith( packagePrefix ) ;
	}
	
	
	public final Object extract( int type , ResultSet rs , int idx )
	{
		// Types with no registered handler are read with getString.
		ColumnHandler handler = handlerMap.get( type ) ;
		try
		{
			if( handler == null )
				return rs.getString( idx ) ;
			else 
				return handler.extractResultSet(  rs , idx ,type ) ;
		}
		catch ( Exception e )
		{
			// Any failure is logged, and the blank string constant is returned instead of the
			// exception propagating, so callers cannot tell a failed read from a blank value. The
			// stack trace is logged only when debug echo is enabled.
			if( DebugEchoEvent.isEnable() )
				CommonLogGW.error( ResourceContext.getBundledMessage( "column.value.extract.error",String.valueOf( handler ) ,e.getMessage() ),e );
			else
				CommonLogGW.error( ResourceContext.getBundledMessage( "column.value.extract.error",String.valueOf( handler ) ,e.getMessage() ) );
			
			return Constant.BLANK_STRING;
		}
	}

	
	public final Object extract( int type , CallableStatement cs , int idx ) throws Exception
	{
		ColumnHandler handler = handlerMap.get( type ) ;
		try
		{
			if( handler == null )
				return cs.getString( idx ) ;
			else 
				return handler.extractCallableStatement(  cs , idx ,type ) ;
		}
		catch ( Exception e )
		{
			// Unlike the result-set overload, failures here are logged without a stack trace; they
			// also return the blank string constant.
			CommonLogGW.error( ResourceContext.getBundledMessage( "stmt.value.extract.error",String.valueOf( handler ) ,e.getMessage() ) );
			return Constant.BLANK_STRING;
		}
	}
	
	
	public final void setStatement( PreparedStatement stmt , int index , int type , Object obj ) throws Exception
	{
		// A null value is bound with setString and the blank string constant, not with setNull,
		// and no handler is consulted.
		if( obj == null )
		{
			stmt.setString( index , Constant.BLANK_STRING ) ;
			if( JdbcAdapterConstant.isDebugEcho() )
				CommonLogGW.info( ResourceContext.getBundledMessage( "set.null.parameter,parameter" , 
						String.valueOf( stmt ) , String.valueOf( index ) , String.valueOf( obj ) ) );
			
			return ;
		}
		
		ColumnHandler handler = handlerMap.get( type ) ;
		if( handler == null )
		{
			// Without a handler for the type, the value is bound through its toString form.
			stmt.setString( index , obj.toString() ) ;
			if( JdbcAdapterConstant.isDebugEcho() )
				CommonLogGW.info( ResourceContext.getBundledMessage( "set.parameter.no.handler.by.string" , 
						String.valueOf( stmt ) , String.valueOf( index ) , String.valueOf( obj ) ) );
			return  ;
		}
		
		handler.setStatement(stmt, index, type, obj);
	}
	
	@MemberField( elementName = "name" )
	private String name = null ;
	
	@MemberField( elementName = "desc" )
	private String desc = null ;
	
	@MemberField( elementName = "package-prefix" )
	private String packagePrefix=null ;
	
	@MemberField( elementName = "default-entry" )
	private boolean defaultEntry=false ;

	@MemberField( elementName = "priority" )
	private int priority = 0;
	
	@MemberField( elementName = "auto" )
	private boolean autoLoad = true ;
	
	@MemberField( clazz = ColumnHandler.class , elementName = "handler" , nullable = false )
	private final List<ColumnHandler> handlers = new ArrayList<ColumnHandler>() ;
	
	/**
	 * Filled only by the validation method and keyed by getType(), so two handlers with the same
	 * type number cannot coexist.
	 */
	final HashMap<Integer, ColumnHandler> handlerMap = new HashMap<Integer, ColumnHandler>() ;


	@ValidationMethod
	private final void validateColumnValueExtractor()
	{
		for( ColumnHandler handler : handlers )
		{
			handler.setExtractor( this );
			// put returns the handler already stored for the same type, so a non-null result means
			// a duplicate.
			ColumnHandler dummy = handlerMap.put( Integer.valueOf( handler.getType() ) , handler ) ;
			if( dummy != null )
			{
				ExceptionGW.filterMessage( -1, 
						ResourceContext.getBundledMessage( "duplicate.column.extractor",
								String.valueOf( handler.getType() ) ,
								handler.toString() ,
								dummy.toString() ) );
				// Returning here leaves the handlers already put in the map and skips the context
				// registration below.
				return;
			}
		}
		
		// Registration comes last, after handlerMap is complete, and a duplicate type prevents it.
		if( autoLoad )
			ColumnValueExtractorContext.getContext().registColumnValueExtractor( this );
	}

}
