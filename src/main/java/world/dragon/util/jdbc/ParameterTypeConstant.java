package world.dragon.util.jdbc;

/** [JDBC] 쿼리의 Parameter 상수</br>
 *  다양한 데이터베이스에서 사용되는 파라미터 유형에 대한 정의를 상수화</br>
 */
public interface ParameterTypeConstant
{
	/** 커서 타입의 Oracle Extened Oracle Type</br>
	 */
	static final int CURSOR = -10;
    	
	/** IN 파라미터의 값</br>
	 */
	public static final byte IN_PARAM = 1;
	/** OUT 파라미터의 값</br>
	 */
	public static final byte OUT_PARAM = IN_PARAM << 1;
	/** RETURN 파라미터의 값</br>
	 */
	public static final byte RETURN_PARAM = 3;
	/** RESULT 파라미터의 값</br>
	 */
	public static final byte RESULT_PARAM = 4;

	/** IN 파라미터</br>
	 */
	public static final String PARAM_TYPE_IN_STR 	= "IN";
	/** OUT 파라미터</br>
	 */
	public static final String PARAM_TYPE_OUT_STR 	= "OUT";
	/** RETURN 파라미터</br>
	 */
	public static final String PARAM_TYPE_RETURN_STR= "RETURN";
	/** RESULT SET 을 반환 파라미터</br>
	 */
	public static final String PARAM_TYPE_RESULT_STR= "RESULT";
}
