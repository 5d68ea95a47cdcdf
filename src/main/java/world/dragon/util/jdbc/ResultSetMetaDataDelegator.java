/*
 * Chooses how result set column headers are built for a given ResultSetMetaData class. Analyzers
 * are kept newest first in list; the first one that accepts a class is cached for it, and the
 * built-in default accepts every class. The default builds labels, adds an optional "name." prefix
 * and optional upper-casing, and puts "_ROWID" in an extra last slot.
 */
package world.dragon.util.jdbc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;
import world.dragon.util.AsyncList;
import world.dragon.util.BitsUtil;
import world.dragon.util.CommonConfigure;

/** [JDBC] 라이브러리에 의존적인 메타 정보를 분석한다.</br>
 */
public final class ResultSetMetaDataDelegator
{
	/**
	 * New analyzers go in at index 0, so the most recently registered one is asked first and the
	 * default, added at start-up, is asked last.
	 */
	private static final AsyncList<ColumnNameAnalyzer> list = 
		new AsyncList<ColumnNameAnalyzer>();
	
	/**
	 * Entries are never removed, so an analyzer registered after a class was first resolved is not
	 * used for that class.
	 */
	private static final ArrayMap<Class<?>, ColumnNameAnalyzer> cache
		= new ArrayMap<Class<?>, ColumnNameAnalyzer>();
	
	private static final ColumnNameAnalyzer DEFAULT_ANALYZER = 
	new ColumnNameAnalyzer()
	{
		/**
		 * @param type
		 * @return
		 */
		@Override
		public boolean isAcceptable(Class<? extends ResultSetMetaData> type)
		{
			return true;
		}
		
		/**
		 * @param rsName
		 * @param rsmt
		 * @throws Exception
		 */
		@Override
		public String[] extractResultSetHeader(String rsName, ResultSetMetaData rsmt) throws Exception
		{
			// The upper-case setting is read on every call, so a configuration change affects the
			// next header extracted.
			boolean RESULTSET_HEADER_CASE = CommonConfigure.getBoolean("sql.result.set.column.header.uppercase");
			
			String[] header = null;
			String columnName = null;
			
			int tmpCount = rsmt.getColumnCount();
			StringBuffer buffer = null;
			
			try
			{
				if(rsName != null)
				{
					buffer = ResourceContext.getAppendable();
				}
				
				// The pooled array must hold one more slot than there are columns, for the
				// "_ROWID" entry.
				header = ResourceContext.getStringArray(BitsUtil.getDepth(tmpCount + 1));
				
				for(int i=0; i<tmpCount; i++)
				{
					columnName = rsmt.getColumnLabel(i+1);
					if(buffer != null)
					{
						buffer.setLength(0);
						buffer.append(rsName);
						buffer.append('.');
						// Only the column part is upper-cased: rsName "emp" and label "name" give
						// "emp.NAME" with the setting on and "emp.name" with it off.
						buffer.append(RESULTSET_HEADER_CASE ? columnName.toUpperCase() : columnName);
						
						header[i] = buffer.toString();
					}
					else
					{
						header[i] = RESULTSET_HEADER_CASE ? columnName.toUpperCase() : columnName;
					}
				}
				
				header[tmpCount] = "_ROWID";
				
				return header; 
			}
			catch(Throwable thw)
			{
				// A partly filled array goes back to the pool; null is returned only if
				// filterThrowable returns.
				ResourceContext.recycleStringArray(header);
				header = null;
				
				ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("extract.resultset.header.fail"), thw);
			}
			finally
			{
				ResourceContext.recycleAppendable(buffer);
			}
			
			return null;
		}
	};
	
	static
	{
		CommonConfigure.regist("sql.result.set.column.header.uppercase", "false", "sql.result.set.column.header.uppercase.desc");
		
		// The setting is registered before any extraction can read it.
		list.add(0, DEFAULT_ANALYZER);
	}
	
	/**
	 * @param rsName
	 * @param rs
	 * @throws Exception
	 */
	public static final String[] extractResultSetHeader(String rsName, ResultSet rs)
	throws Exception
	{
		return extractResultSetHeader(rsName,rs.getMetaData());
	}
	
	/**
	 * @param rsName
	 * @param rsmt
	 * @throws Exception
	 */
	public static final String[] extractResultSetHeader(String rsName, ResultSetMetaData rsmt)
	throws Exception
	{
		ColumnNameAnalyzer analyzer = getColumnNameAnalyzer(rsmt.getClass());
		
		return analyzer.extractResultSetHeader(rsName, rsmt);
	}
	
	/**
	 * @param analyzer
	 */
	public static final synchronized void registAnalyzer(ColumnNameAnalyzer analyzer)
	{
		list.add(0, analyzer);
	}
	
	/**
	 * @param clazz
	 * @return
	 */
	private static final synchronized ColumnNameAnalyzer getColumnNameAnalyzer(Class<? extends ResultSetMetaData> clazz)
	{
		// Lookup and caching are synchronized, so two threads resolving the same class store one
		// analyzer.
		ColumnNameAnalyzer analyzer = cache.get(clazz);
		if(analyzer != null)
		{
			return analyzer;
		}
		
		ColumnNameAnalyzer[] array = list.getCachedArray(ColumnNameAnalyzer.class);
		
		// The cached array keeps registration order, newest first, so the first analyzer that
		// accepts the class wins.
		for(int i=0, length = array.length; i<length; i++)
		{
			analyzer = array[i];
			if(analyzer.isAcceptable(clazz))
			{
				cache.put(clazz, analyzer);
				return analyzer;
			}
		}
		
		// Reached only if no analyzer accepts, which the always-accepting default normally
		// prevents.
		cache.put(clazz, DEFAULT_ANALYZER);
		return DEFAULT_ANALYZER;
	}
	
}
