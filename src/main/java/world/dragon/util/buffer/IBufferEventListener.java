package world.dragon.util.buffer;

/**
 * バッファーのイベントをリスンするリスナー。<br>
 * 入出力が起きるタイミングでイベントが発生する。
 */
public interface IBufferEventListener {

  /**
   * イベントを呼び出す。<br>
   * 
   * @param buffer
   *          イベントを発生させたバッファー。
   * @param type
   *          イベントのタイプ。
   */
  public void event(IBuffer buffer, int type);

  /**
   * イベントを呼び出す。<br>
   * 
   * @param buffer
   *          イベントを発生させたバッファー。
   * @param type
   *          イベントのタイプ。
   * @param message
   *          イベント発生時に使うオプションのオブジェクト。
   */
  public void eventWithMessage(IBuffer buffer, int type, Object message);
}
