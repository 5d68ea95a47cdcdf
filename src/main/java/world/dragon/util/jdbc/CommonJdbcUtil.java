/*
 * Collects JDBC helpers that share pooled buffers from ResourceContext. loadParameterInfoFromQuery
 * walks a query once, replaces each marked parameter with '?' and reports its name, kind, type and
 * default to a PreparedQueryParseListener in source order, then passes on the rewritten query or
 * an error. The query runners either use a given Statement or create one, close what they create
 * in finally blocks, and pass failures to ExceptionGW or CommonLogGW, returning null or -1 when
 * that call returns. filterCommonQuery removes blank lines and comments from configured query
 * text.
 */
package world.dragon.util.jdbc;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.service.bpel.param.ParamConstants;
import world.dragon.template.CommonTemplateUtil;
import world.dragon.util.ISelector;
import world.dragon.util.ISheet;
import world.dragon.util.NumberUtil;
import world.dragon.util.SequenceMap;

/** [JDBC] JDBC 관련 유틸<br>
 * <p>
 *
 *  <지원 기능>
 * 1. JDBC 중복되는 부분들을 처리 함수화<br>
 * 2. PreparedStatement Query 파라미터 바인딩 <code>link {@link #loadParameterInfoFromQuery(PreparedQueryParseListener, String, String, String) loadParameterInfoFromQuery}</code><br>
 * 3. 설정용 쿼리 필터 <code>link {@link #filterCommonQuery(String) filterCommonQuery}</code><br>
 * </p>
 *
 */
public final class CommonJdbcUtil
{	
	/**
	 * The characters just before and after a marker decide its kind: a quote means a string
	 * parameter, and a percent sign next to the quote means a LIKE pattern.
	 */
	public static final char STRING_PARAM_INDEX = '\'';
	public static final char STRING_LIKE_INDEX = '%';
	
	/**
	 * 코멘트 시작을 검출해낸다.
	 */
	public static final String COMMENT_START = "/*";
	public static final int COMMENT_START_LENGTH = COMMENT_START.length();
	/**
	 * 코멘트 끝을 검출해낸다.
	 */
	public static final String COMMENT_END = "*/";
	public static final int COMMENT_END_LENGTH = COMMENT_END.length();
	
	/** 유연한 PreparedStatment의 API 공통함수을 위한 SQL 파서 부분</br>
	 * 시작/끝 표시 사이의 파라미터를 '?' 로 치환하고, 앞뒤의 ' 와 % 로 파라미터 유형을 정한다.
	 * 파라미터 이름 뒤의 '@' 다음은 타입, ',' 다음은 기본값이다.
	 *
	 * @param listener
	 * @param source
	 * @param sStartIndex
	 * @param sEndIndex
	 */
	public static final void loadParameterInfoFromQuery(
		PreparedQueryParseListener listener, String source, String sStartIndex, String sEndIndex)
	{
		if (source == null)
		{
			ExceptionGW.filterMessage(-1, "query.is.null");
			return;
		}
		
		// An empty marker would match at the scan cursor every time without moving it forward, so
		// the parse would never end.
		if (sStartIndex.length() == 0 || sEndIndex.length() == 0)
		{
			ExceptionGW.filterMessage(-1, 
				ResourceContext.getBundledMessage("invalid.mapping.indicator", sStartIndex, sEndIndex));
			return;
		}

		int startIndexLength = sStartIndex.length();
		int endIndexLength = sEndIndex.length();

		StringBuffer buffer = null;
		char[] charBuffer = null;
		try
		{
			// The listener is reset before any parameter is reported, so a listener can be reused
			// for several queries.
			listener.start();
			buffer = ResourceContext.getAppendable();
			charBuffer = ResourceContext.getCharArray(2);
			
			// idx3 is the scan cursor: text from idx3 up to the next start marker is copied
			// unchanged, and after a parameter it jumps past the marker and any quote or percent
			// signs that belong to it.
			int idx1 = 0, idx2 = 0, idx3 = 0;
			do 
			{
				idx1 = source.indexOf(sStartIndex, idx3);
				if (idx1 < 0)
				{
					buffer.append(source.substring(idx3));
					break;
				}
				
				idx2 = source.indexOf(sEndIndex, idx1);
				if (idx2 < 0)
				{
					// This exception is caught below and reaches the listener through
					// finishWithError, so a missing end marker never leaves this method as an
					// exception.
					throw new RuntimeException("PARSE ERROR NEAR=>"+ source.substring(Math.max(0, idx1 - 3)));
				}
				
				String mappingIndex = source.substring(idx1 + startIndexLength, idx2);
				// The four probe positions are clamped to the string, so a marker at the very
				// start or end reads an edge character instead of going out of range. With "${"
				// and "}" as markers and source "A='${n}'", idx1 is 3, so the probes read '=' and
				// '\'' before the marker and '\'' and the last character after it.
				int idx_pre_check1 = (idx1) < 2 ? 0 : (idx1 - 2) ;
				int idx_pre_check2 = (idx1) < 1 ? 0 : (idx1 - 1) ;
				
				int idx_sur_check1 = (idx2 + endIndexLength) < source.length() ? (idx2 + endIndexLength) : (source.length() -1) ;
				int idx_sur_check2 = (idx2 + endIndexLength + 1< source.length()) ? (idx2 + endIndexLength+ 1) : (source.length() -1) ;
				
				int type = 0;
				
				charBuffer[0] = source.charAt(idx_pre_check1);
				charBuffer[1] = source.charAt(idx_pre_check2);
				charBuffer[2] = source.charAt(idx_sur_check1);
				charBuffer[3] = source.charAt(idx_sur_check2);
				
				int beforeEdgeIndex = 0;
				int afterEdgeIndex = 0;
				// A marker with no quote or percent sign just before it is a bare value (type 2),
				// and only the marker itself is replaced.
				if (
					(charBuffer[1] != STRING_PARAM_INDEX && charBuffer[1] != STRING_LIKE_INDEX) &&
					(charBuffer[1] != STRING_LIKE_INDEX && charBuffer[1] != STRING_PARAM_INDEX)
					)
				{
					type = 2;
					
					beforeEdgeIndex = idx1;
					afterEdgeIndex = (idx2+endIndexLength);
				}
				else if (
					charBuffer[1] == STRING_PARAM_INDEX &&
					charBuffer[2] == STRING_PARAM_INDEX
				)
				{
					// For '${n}' the kind is 1 and the edges take in both quotes, so "A='${n}'"
					// becomes "A=?".
					type = 1;
					beforeEdgeIndex = (idx1-1);
					afterEdgeIndex = (idx2+endIndexLength+1);
				}
				else if (
					charBuffer[0] == STRING_PARAM_INDEX &&
					charBuffer[1] == STRING_LIKE_INDEX &&
					charBuffer[2] == STRING_LIKE_INDEX &&
					charBuffer[3] == STRING_PARAM_INDEX
				)
				{
					// For '%${n}%' both quotes and both percent signs are dropped (two characters
					// on each side), giving type 103.
					type = 103;
					beforeEdgeIndex = (idx1-2);
					afterEdgeIndex = (idx2+endIndexLength+2);
				}
				else if (
					charBuffer[0] == STRING_PARAM_INDEX &&
					charBuffer[1] == STRING_LIKE_INDEX &&
					charBuffer[2] == STRING_PARAM_INDEX
				)
				{
					// For '%${n}' the left edge moves back two characters and the right edge one,
					// giving type 101.
					type = 101;
					beforeEdgeIndex = (idx1-2);
					afterEdgeIndex = (idx2+endIndexLength+1);
				}
				else if (
					charBuffer[1] == STRING_PARAM_INDEX &&
					charBuffer[2] == STRING_LIKE_INDEX &&
					charBuffer[3] == STRING_PARAM_INDEX
				)
				{
					// For '${n}%' the left edge moves back one character and the right edge two,
					// giving type 102.
					type = 102;
					beforeEdgeIndex = (idx1-1);
					afterEdgeIndex = (idx2+endIndexLength+2);
				}
				else 
				{
					// Any other mix of quotes and percent signs ends the parse: the listener gets
					// an error and finishWithResult is not called.
					CommonLogGW.warn(ResourceContext.getBundledMessage("uncompotable.prepared.statement.sql", source));
					listener.finishWithError(new Throwable(
							ResourceContext.getBundledMessage("uncompotable.prepared.statement.sql", source)));
					return;					
				}

				String typeIndex = null;
				// Text after the last '@' is the type name; plain kinds then become -1 so the
				// listener resolves the type from that name, while LIKE kinds (over 100) keep
				// their code. An '@' at position 0 is not treated as a separator.
				int indexType = mappingIndex.lastIndexOf("@");
				if(indexType > 0)
				{
					typeIndex = mappingIndex.substring(indexType+1);
					mappingIndex = mappingIndex.substring(0, indexType);
					type = type > 100 ? type : -1;
				}
				else
				{
					typeIndex = ParamConstants.getGeneralColumnTypeName(type);
				}
				
				String defaultIndex = null;
				// The default is split off after the type, so "n,d@T" gives type "T", default "d"
				// and name "n".
				int indexDefault = mappingIndex.lastIndexOf(",");
				if(indexDefault > 0)
				{
					defaultIndex = mappingIndex.substring(indexDefault+1);
					mappingIndex = mappingIndex.substring(0, indexDefault);
				}
				
				listener.addParameter(type, mappingIndex, defaultIndex,  typeIndex);

				// The text before the parameter's left edge goes into the buffer first, then the
				// '?' that stands for it.
				buffer.append(source.substring(idx3, beforeEdgeIndex));
				buffer.append("?");
				idx3 = afterEdgeIndex;
			}
			while(true);
			
			listener.finishWithResult(buffer.toString());
		}
		catch(Throwable thw)
		{
			listener.finishWithError(thw);
			
		}
		finally
		{
			// The finally block runs even on the early return for an unsupported pattern, so the
			// pooled buffers go back to the pool on every path.
			ResourceContext.recycleAppendable(buffer);
			buffer = null;
			
			ResourceContext.recycleCharArray(charBuffer);
			charBuffer = null;
		}
	}
	
	/** 쿼리를 실행하여 결과를 ISheet 로 돌려준다. Statement 가 없으면 새로 생성한다.
	 * @param conn
	 * @param stmt
	 * @param query
	 */
	public static final ISheet createResultSet(Connection conn, Statement stmt, String query) 
	{
		ResultSet rs = null;
		ISheet sheet = null;
		
		Statement tmpStmt = null;
		
		try 
		{
			// A Statement created here is closed in the finally block; a Statement passed in by
			// the caller is used but left open.
			if(stmt == null)
			{
				tmpStmt = conn.createStatement();
				rs = tmpStmt.executeQuery(query);
			}
			else
			{
				rs = stmt.executeQuery(query);
			}

			// The rows are copied into an ISheet, so the ResultSet can be closed before the sheet
			// is returned.
			sheet = ResultSetTransferTableWrapper.getInstanceFromResultSet(null, rs);
			rs.close();
			rs = null;
			
			return sheet;
		} 
		catch (Throwable thw)
		{
			// On failure the partly built sheet is closed before the error is passed on; null is
			// returned only if filterThrowable returns.
			ObjectFinalizer.close(sheet);
			
			ExceptionGW.filterThrowable(-1, 
				ResourceContext.getBundledMessage("execute.query.error", query), thw);
		}
		finally
		{
			ObjectFinalizer.close(tmpStmt);
			ObjectFinalizer.close(rs);
		}
		
		return null;
	}

	/**
	 * @param conn
	 * @param query
	 * @return
	 */
	public static final int invokeUpdateQuery(Connection conn, String query)
	{
		Statement stmt = null;
		
		try 
		{
			stmt = conn.createStatement();
			
			// Returns the driver's update count; -1 at the end means the update failed and
			// filterThrowable returned.
			return stmt.executeUpdate(query);
		} 
		catch (Throwable thw)
		{
			ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage("sql.update.error", query), thw);
		}
		finally
		{
			ObjectFinalizer.close(stmt);
		}
		
		return -1;
	}
	
	/** 결과는 반드시 한 건의 모든 값을 검색해 와야 하는 쿼리이다.<br>
	 * @param conn
	 * @param query
	 * @return
	 */
	public static final int invokeGetCountQuery(Connection conn, String query)
	{
		SequenceMap<String, Object> map = null;
		try
		{
			map = ResourceContext.getSequenceMap();
			// The query is expected to return one row; its first column, read by position from the
			// ordered map, is the count.
			reflectSingleResultSet(conn, query, map);
			
			Object obj = map.getValueByIndex(0);
			return NumberUtil.convertInt(obj);
		}
		catch(Throwable thw)
		{
			// Failures are only logged here, so callers must treat -1 as an error.
			CommonLogGW.error(ResourceContext.getBundledMessage("table.count.error", query), thw);
		}
		finally
		{
			ResourceContext.recycleSequenceMap(map);			
		}
		return -1;
	}
	
	/** DB 로부터 SQL 을 이용하여 한 건의 값을 추출해 내는 도구</br>
	 * @param conn
	 * @param query
	 * @param map
	 * @throws Exception
	 */
	public static final void reflectSingleResultSet(Connection conn, String query, Map<String, Object> map) throws Exception
	{
		Statement stmt = null;
		
		try
		{
			stmt = conn.createStatement();
			// The temporary Statement is closed after the single-row read whether that read
			// succeeds or fails.
			reflectSingleResultSet(conn, stmt, query, map);
		}
		finally
		{
			ObjectFinalizer.close(stmt);
		}
	}
	
	/** DB 로부터 SQL 을 이용하여 한 건의 값을 추출해 내는 도구</br>
	 * @param conn
	 * @param stmt
	 * @param query
	 * @param map
	 */
	public static final void reflectSingleResultSet(Connection conn, Statement stmt, String query, Map<String, Object> map) 
	{
		ResultSet rs = null;
		ISheet sheet = null;
		
		try 
		{
			rs = stmt.executeQuery(query);
			// Only one record is copied into the caller's map; the ResultSet is closed on the
			// success path and again in finally.
			ResultSetTransferTableWrapper.reflectSingleRecord(rs, map);

			rs.close();
			rs = null;
		} 
		catch (Throwable thw)
		{
			ObjectFinalizer.close(sheet);
			
			ExceptionGW.filterThrowable(-1, 
					ResourceContext.getBundledMessage("execute.query.error", query), thw);
		}
		finally
		{
			ObjectFinalizer.close(rs);
		}
	}
	
	/** 쿼리에서 빈 줄과 주석(--, ##, /* *&#47;)을 제거한다. </br>
	 * @param source
	 */
	public static final String filterCommonQuery(String source) throws Exception
	{
		BufferedReader reader = null;
		String line = null;
		StringBuffer buffer = null;
		
		try
		{
			buffer = ResourceContext.getAppendable();
			reader = new BufferedReader(new StringReader(source));
			
			// First pass: lines that are empty or start with "--" or "##" are dropped, and kept
			// lines end with "\r\n".
			while(reader.ready())
			{
				line = reader.readLine();
				if(line == null)
				{
					break;
				}
				
				if(line.length() == 0 || line.startsWith("--") || line.startsWith("##"))
				{
					//DO NOTHING
				}
				else
				{
					// The cut is plain text matching, so "--" anywhere after the first character
					// cuts the rest of the line; "SELECT 1 -- x" keeps "SELECT 1 ".
					int idxOfComment = line.indexOf("--");
					buffer.append(idxOfComment > 0 ? line.substring(0, idxOfComment) : line);
					buffer.append("\r\n");					
				}
			}
			
			int idx1 = 0;
			int idx2 = 0;
			
			do
			{
				idx1 = buffer.indexOf(COMMENT_START);
				if(idx1 < 0)
				{
					break;
				}
				
				idx2 = buffer.indexOf(COMMENT_END, idx1);
				if(idx2 < 0)
				{
					break;
				}
				
				buffer.delete(idx1, idx2 + COMMENT_END_LENGTH);
			}
			while(true);
			
			return buffer.toString().trim();
		}
		finally
		{
			ObjectFinalizer.close(reader);
			ResourceContext.recycleAppendable(buffer);
		}
	}
	
	/**
	 * @param stmt
	 * @param query
	 * @param selector
	 * @param start
	 * @param end
	 * @return
	 * @throws Exception
	 */
	public static final ResultSet executeQuery(Statement stmt, String query, ISelector selector, String start, String end)
	throws Exception
	{
		String execQuery = null;
		
		try
		{
			// The query is first filled in from the selector between the start and end markers;
			// the returned ResultSet belongs to the caller, who must close it.
			execQuery = CommonTemplateUtil.getConvertString(query, selector, start, end, false);
			return stmt.executeQuery(execQuery);
		}
		catch(Throwable thw)
		{
			// execQuery is still null in this log line if the template conversion itself failed.
			CommonLogGW.error(ResourceContext.getBundledMessage("execute.error", execQuery), thw);
			ExceptionGW.filterThrowable(ResourceContext.getBundledMessage(""), thw);
		}
		
		return null;
	}
}
