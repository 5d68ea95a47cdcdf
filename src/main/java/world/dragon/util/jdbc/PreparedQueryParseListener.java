package world.dragon.util.jdbc;

/** PreparedStatement 문장에 있는 쿼리에 선언된 파라미터를 빼왔을 경우 Listener</br>
 */
public interface PreparedQueryParseListener
{
	/**
	 * Called before any addParameter. A parse then ends in finishWithResult or finishWithError.
	 */
	public void start();
	
	public void finishWithResult(String query);
	
	public void finishWithError(Throwable thw);
	
	public void addParameter(int type, String mappingIndex, String defaultIndex, String typeIndex);
}
