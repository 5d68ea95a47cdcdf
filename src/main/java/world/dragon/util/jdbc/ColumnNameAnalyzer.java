package world.dragon.util.jdbc;

import java.sql.ResultSetMetaData;

/** [JDBC] Result set 의 Column 추출 유틸</br>
 *  JDBC 구현시 결과의 header 를 가져와야 하는 경우
 */
public  abstract class ColumnNameAnalyzer
{
	/** 지원하면 True, 지원하지 않으면 False</br>
	 * @param clazz
	 */
	public abstract boolean isAcceptable(Class<? extends ResultSetMetaData> clazz);
	
	/** {@link ResultSet} 으로부터 header 를 추출</br>
	 * @param rsName
	 * @param rsmt
	 * @throws Exception
	 */
	public abstract String[] extractResultSetHeader(String rsName, ResultSetMetaData rsmt) throws Exception;
}
