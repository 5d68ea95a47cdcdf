/*
 * Adapts string column values between JDBC and Java for column type 1, which is the only type
 * getType reports. Values read from a CallableStatement or ResultSet pass through the context's
 * decode step before they are returned. Values bound to a PreparedStatement are trimmed and passed
 * through its encode step before setString. Each of the three methods logs its input and output
 * when debug echo is on.
 */
package world.dragon.util.jdbc.extractor;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.StringUtils;
import world.dragon.util.jdbc.JdbcAdapterConstant;

public final class StringColumnHandler extends ColumnHandler{
	public Object extractCallableStatement(CallableStatement cs,int index,int type)
	throws SQLException{
		// Any type other than 1 is reported through ExceptionGW.filterMessage, and the method
		// returns null if that call returns.
		switch(type){
		case 1:{
			// The raw getString value is decoded per statement through the shared
			// ColumnValueExtractorContext, so the returned string can differ from what the driver
			// gave.
			String value = ColumnValueExtractorContext.getContext()
			.getDecodeString(cs, cs.getString(index));
			if(JdbcAdapterConstant.isDebugEcho())
				CommonLogGW.info(ResourceContext.getBundledMessage(
						"extract.string.from.cs",
					String.valueOf(cs),String.valueOf(index),
					String.valueOf(cs.getString(index)),
					String.valueOf(value)
				));
			return value;
		}
		default:{
			ExceptionGW.filterMessage(-1, ResourceContext
			.getBundledMessage("unhandle.type", String.valueOf(type)));
			return null;
		}
		}
	}
	
	public Object extractResultSet(ResultSet rs, int index, int type)
			throws SQLException {
		switch(type){
		case 1:{
			// The result set is passed along with the raw value so the context can pick the
			// decoding that belongs to that statement.
			String value = ColumnValueExtractorContext.getContext()
			.getDecodeString(rs, rs.getString(index));
			if(JdbcAdapterConstant.isDebugEcho())
				CommonLogGW.info(ResourceContext.getBundledMessage(
						"extract.string.from.rs",
					String.valueOf(rs),String.valueOf(index),String.valueOf(value)
				));
			return value;
		}
		default:{
			ExceptionGW.filterMessage(-1, ResourceContext
			.getBundledMessage("unhandle.type", String.valueOf(type)));
			return null;
		}
		}		
	}

	public void setStatement(PreparedStatement stmt, int index, int type,
			Object obj) throws SQLException {
		switch(type){
		case 1:{
			// The value is trimmed before it is encoded, so surrounding whitespace never reaches
			// setString. The log below prints the untrimmed obj, not convert.
			String convert = ColumnValueExtractorContext.getContext()
			.getEncodeString(stmt, StringUtils.trim(obj));
			stmt.setString(index, convert);
			if(JdbcAdapterConstant.isDebugEcho())
				CommonLogGW.info(ResourceContext.getBundledMessage(
					"set.string.to.ps",
					String.valueOf(stmt),String.valueOf(index),String.valueOf(obj)
				));
			return;
		}
		default:{
			ExceptionGW.filterMessage(-1, ResourceContext
			.getBundledMessage("unhandle.type", String.valueOf(type)));
			return;
		}
		}
	}

	/* (non-Javadoc)
	 * @see world.dragon.util.jdbc.extractor.ColumnHandler#getType()
	 */
	@Override
	public int getType() {
		return 1;
	}
}
