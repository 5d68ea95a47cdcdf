/*
 * Reads character column values as whole strings and binds values as character or ASCII streams,
 * choosing the JDBC access path from a bit set. The validation method folds five member flags into
 * status. extractCallableStatement, extractResultSet and setStatement each mask out their own bits
 * and switch on the result. Validation must run before any extract or set call, because status
 * starts at zero and a zero callable-statement part is rejected. ASCII paths turn bytes into text
 * with the convertor's base charset.
 */
package world.dragon.util.jdbc.extractor;

import java.io.InputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import world.dragon.annotation.MemberField;
import world.dragon.annotation.ValidationMethod;
import world.dragon.io.IOUtil;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.jdbc.JdbcAdapterConstant;

/**
 * 
 * 本功能必须要Driver支持才可以
 *
 */
public final class CharacterStreamHandler extends AbstractStreamHandler
{

	/**
	 * Bits 0-1 pick the extractCallableStatement read path, bits 2-3 the extractResultSet read
	 * path and bit 4 the setStatement bind path, so each method can isolate its own part with a
	 * mask.
	 */
	private static final int EXTRACT_CS_USE_CLOB 			= 0x0001;
	private static final int EXTRACT_CS_USE_CHAR_STREAM		= 0x0002;
	private static final int EXTRACT_RS_USE_CLOB 			= 0x0004;
	private static final int EXTRACT_RS_USE_CHAR_STREAM		= 0x0008;
	
	
	private static final int EXTRACT_CS_MASK		= 0x0003;
	private static final int EXTRACT_RS_MASK		= 0x000C;
	
	private static final int SET_PS_USE_CHAR_STREAM			= 0x0010;

	
	private static final int SET_MASK				= 0x0010;
	
	/**
	 * Each CASE constant is one masked value. With the CLOB bit set, the value is first fetched as
	 * a Clob. With the char-stream bit set, it is read through a Reader rather than an ASCII byte
	 * stream.
	 */
	private static final int CASE_CS_CLOB_CHAR				=  EXTRACT_CS_USE_CLOB | EXTRACT_CS_USE_CHAR_STREAM;
	private static final int CASE_CS_VOID_CHAR				=  EXTRACT_CS_USE_CHAR_STREAM;
	private static final int CASE_CS_CLOB_ASCII				=  EXTRACT_CS_USE_CLOB ;
	private static final int CASE_CS_VOID_ASCII				=  0x0000;
	
	
	private static final int CASE_RS_CLOB_CHAR				= EXTRACT_RS_USE_CLOB | EXTRACT_RS_USE_CHAR_STREAM ;
	private static final int CASE_RS_VOID_CHAR				= EXTRACT_RS_USE_CHAR_STREAM;
	private static final int CASE_RS_CLOB_ASCII				= EXTRACT_RS_USE_CLOB ;
	private static final int CASE_RS_VOID_ASCII				= 0x0000;
	
	
	private static final int CASE_PS_CHAR			= SET_PS_USE_CHAR_STREAM  ;
	private static final int CASE_PS_ASCII			= 0x0000;
	
	
	
	@Override
	public final Object extractCallableStatement( CallableStatement cs , int index , int type ) throws SQLException
	{
		String value = null ;
		// Masking with 0x0003 leaves four possible values, and each has a case below. With the
		// default flags status is 0x1B, and 0x1B & 0x3 = 3, so the Clob character-stream path
		// runs.
		switch( status & EXTRACT_CS_MASK )
		{
			case CASE_CS_CLOB_CHAR :
				Clob clob = cs.getClob( index ) ;
				// A null Clob is passed on as a null reader instead of being dereferenced.
				Reader reader = clob == null ? null : clob.getCharacterStream() ;
				value = IOUtil.readFullyString( reader );
				if( JdbcAdapterConstant.isDebugEcho() )
					CommonLogGW.info( ResourceContext.getBundledMessage( "extract.clob.charater.stream.from.cs" , String.valueOf( cs )  , String.valueOf( index ) , String.valueOf( value ) ) );
				break ;
				
			case CASE_CS_CLOB_ASCII :
				clob = cs.getClob( index ) ;
				InputStream in = clob == null ? null : clob.getAsciiStream() ;
				// ASCII bytes are turned into text with the convertor's base charset rather than
				// the platform default.
				value = IOUtil.readFullyString( in, convertor.getBaseCharset() );
				if( JdbcAdapterConstant.isDebugEcho() )
					CommonLogGW.info( ResourceContext.getBundledMessage( "extract.clob.ascii.stream.from.cs" , String.valueOf( cs )  , String.valueOf( index ) , String.valueOf( value ) ) );
				break ;
				
			case CASE_CS_VOID_ASCII:
				// A callable-statement read with neither flag set is rejected here as well as
				// during validation.
				throw new RuntimeException( "illegal status: void - ascii" );
				
			case CASE_CS_VOID_CHAR :
				reader = cs.getCharacterStream( index ) ;
				value = IOUtil.readFullyString( reader );
				if( JdbcAdapterConstant.isDebugEcho() )
					CommonLogGW.info( ResourceContext.getBundledMessage( "extract.charater.stream.from.cs" , String.valueOf( cs )  , String.valueOf( index ) , String.valueOf( value ) ) );
				break ;
				
			default :
				throw new RuntimeException( "unknown callablestatument status:" + Integer.toBinaryString( status ) );
				
		}
		
		return value ;
	}

	

	@Override
	public final Object extractResultSet( ResultSet rs , int index , int type ) throws SQLException
	{
		String value = null ;
		// With the defaults, 0x1B & 0x000C = 0x8, so only the char-stream bit is set and the
		// column is read directly through getCharacterStream, without a Clob.
		switch( status & EXTRACT_RS_MASK )
		{
			case CASE_RS_CLOB_CHAR :
				Clob clob = rs.getClob( index ) ;
				Reader reader = clob == null ? null : clob.getCharacterStream() ;
				value = IOUtil.readFullyString( reader );
				if( JdbcAdapterConstant.isDebugEcho() )
					CommonLogGW.info( ResourceContext.getBundledMessage( "extract.clob.charater.stream.from.rs" , String.valueOf( rs )  , String.valueOf( index ) , String.valueOf( value ) ) );
				break ;
				
			case CASE_RS_CLOB_ASCII :
				clob = rs.getClob( index ) ;
				InputStream in = clob == null ? null : clob.getAsciiStream() ;
				value = IOUtil.readFullyString( in, convertor.getBaseCharset() );
				if( JdbcAdapterConstant.isDebugEcho() )
					CommonLogGW.info( ResourceContext.getBundledMessage( "extract.clob.ascii.stream.from.rs" , String.valueOf( rs )  , String.valueOf( index ) , String.valueOf( value ) ) );
				break ;
				
			// Unlike the callable-statement side, the result-set side accepts both flags off and
			// reads the column's ASCII stream directly.
			case CASE_RS_VOID_ASCII:
				in = rs.getAsciiStream( index ) ;
				value = IOUtil.readFullyString( in, convertor.getBaseCharset() );
				if( JdbcAdapterConstant.isDebugEcho() )
					CommonLogGW.info( ResourceContext.getBundledMessage( "extract.clob.ascii.stream.from.rs" , String.valueOf( rs )  , String.valueOf( index ) , String.valueOf( value ) ) );
				break ;
				
			case CASE_RS_VOID_CHAR :
				reader = rs.getCharacterStream( index ) ;
				value = IOUtil.readFullyString( reader );
				if( JdbcAdapterConstant.isDebugEcho() )
					CommonLogGW.info( ResourceContext.getBundledMessage( "extract.charater.stream.from.rs" , String.valueOf( rs )  , String.valueOf( index ) , String.valueOf( value ) ) );
				break ;
				
			default :
				throw new RuntimeException( "unknown callablestatument status:" + Integer.toBinaryString( status ) );
				
		}
		
		return value;
	}



	@Override
	public final void setStatement( PreparedStatement stmt , int index , int type ,
			Object obj )throws SQLException
	{
		try
		{
			// Bit 4 alone decides the bind path: 0 gives the ASCII stream and 0x10 the character
			// stream.
			switch( status & SET_MASK )
			{
				case CASE_PS_ASCII:
					// The value is converted to bytes in the base charset, and the stream's
					// available() count is passed as the declared length.
					InputStream in = IOUtil.getStream( obj,convertor.getBaseCharset() ) ;
					stmt.setAsciiStream( index, in, in.available() ) ;
					if( JdbcAdapterConstant.isDebugEcho() )
						CommonLogGW.info( ResourceContext.getBundledMessage( "set.ascii.stream" ,
								String.valueOf( stmt ) , String.valueOf( index ) , String.valueOf( obj ) ) );
					break;
					
				case CASE_PS_CHAR:
					// getReader from the parent class supplies both the reader and the length used
					// for the bind.
					ReaderInfo reader = this.getReader( obj ) ;
					stmt.setCharacterStream( index, reader.getReader() , reader.getSize() ) ;
					if( JdbcAdapterConstant.isDebugEcho() )
						CommonLogGW.info( ResourceContext.getBundledMessage( "set.character.stream" ,
								String.valueOf( stmt ) , String.valueOf( index ) , String.valueOf( obj ) ) );
					break;
					
				default:
					throw new RuntimeException( "unknown PreparedStatement status:" + Integer.toBinaryString( status ) );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			CommonLogGW.error( ResourceContext.getBundledMessage( "set.character.stream.error" , String.valueOf( stmt ) , String.valueOf( index ) , String.valueOf( obj ) ), e );
			// Any failure, including the status errors thrown above, is logged with the statement,
			// index and value. It then surfaces as an SQLException, with non-SQL exceptions
			// wrapped, so callers only see the declared type.
			throw e instanceof SQLException ? (SQLException) e : new SQLException( e );
		}
	}



	@Override
	public int getType()
	{
		// This number is the key under which the owning ColumnValueExtractor stores this handler,
		// so no other handler in the same extractor may return it.
		return 9 ;
	}


	/**
	 * Bit set built by the validation method. It is package-visible and starts at zero.
	 */
	int status =0 ;
	
	
	/**
	 * Bits are only ORed in and never cleared, so changing a flag after validation does not remove
	 * a bit that is already set. With the defaults the result is 0x1 | 0x2 | 0x8 | 0x10 = 0x1B.
	 * Only the callable-statement part is checked: a zero there means neither Clob nor character
	 * stream was chosen, and that part has no read path.
	 */
	@ValidationMethod
	private final void validateCharacterStreamHandler()
	{
		status |= (usingClobOverCS ? EXTRACT_CS_USE_CLOB : 0 );
		status |= (usingCharactorStreamOverCS ? EXTRACT_CS_USE_CHAR_STREAM : 0 );
		status |= (usingClobOverRS ? EXTRACT_RS_USE_CLOB : 0 );
		status |= (usingCharactorStreamOverRS ? EXTRACT_RS_USE_CHAR_STREAM : 0 );
		status |= (usingCharactorStreamOverPS ? SET_PS_USE_CHAR_STREAM : 0 );

		switch( status & EXTRACT_CS_MASK )
		{
			case CASE_CS_VOID_ASCII:
				throw new RuntimeException( "illegal status: void - ascii" );
				
			default :
				break ;
				
		}
		
		
	}
	
	
	/**
	 * The two OverCS flags feed the extractCallableStatement bits, the two OverRS flags the
	 * extractResultSet bits and OverPS the setStatement bit. By default they give a Clob character
	 * stream, a plain character stream and a character-stream bind respectively.
	 */
	@MemberField
	boolean usingClobOverCS = true ;
	@MemberField
	boolean usingCharactorStreamOverCS = true;
	@MemberField
	boolean usingClobOverRS = false ;
	@MemberField
	boolean usingCharactorStreamOverRS = true ;
	@MemberField
	boolean usingCharactorStreamOverPS = true ;

}
