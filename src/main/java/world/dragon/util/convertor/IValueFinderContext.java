package world.dragon.util.convertor;

/**
 * パラメータ値を解決する文脈。
 * 
 */
public interface IValueFinderContext {
  /**
   * 優先順位を取得する。
   * 
   * @return
   */
  public int getPriority();

  /**
   * コンテキストを設定する。
   * 
   * @param context
   */
  public void setContext(final ValueFinderContext context);

  /**
   * コンテキスト内に置いて値の取得をする。<br>
   * ここでnullが返った場合は次のFinderへ移譲する。
   * 
   * @param value
   * @param targetClass
   *          nullを可能。
   * @return
   */
  public Object extractValue(final String value, final Class targetClass);
}
