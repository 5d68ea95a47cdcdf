package world.dragon.util.buffer;

import java.io.Closeable;
import java.util.List;

import world.dragon.util.ClassConstantsMap;

/**
 * メモリ上に一時的にObjectを溜めておくStack兼Queueの構造を持つバッファー。<br>
 * バッファーが空の場合はnullを返します。<br>
 * 
 */
public interface IBuffer<T> extends Closeable {

  /**
   * The event values run from 0 to 7 without gaps. A new event type needs the EVENT_ prefix so
   * that BufferUtil.getEventName can find its name.
   */
  public static final int EVENT_EXCEED_LIMIT = 0;

  public static final int EVENT_TRY_EMPTY = 1;

  public static final int EVENT_POPUP_ERROR = 2;

  public static final int EVENT_BUFFER_CROPPED = 3;

  public static final int EVENT_BUFFER_MODIFY_ERROR = 4;

  public static final int EVENT_PUSH_ERROR = 5;

  public static final int EVENT_PUSH_ERROR_UNIQUE_VIOLATION = 6;

  public static final int EVENT_REMOVE_UNREGIST_ENTRY = 7;

  /**
   * イベント定数名取得のためのユーティリティ。
   */
  public static final ClassConstantsMap EVENT_NAME_MAP = new ClassConstantsMap(IBuffer.class, "EVENT_");

  /**
   * キューが保持しているサイズを返す。
   * 
   * @return
   */
  public int size();

  /**
   * Bufferが許容している最大のキューイングの量。<br>
   * このメソッドが０やマイナスを返す場合は上限がないことを意味します。<br>
   * 
   * @return
   */
  public int getLimit();

  /**
   * 設定によるリストの末尾からの要素をポップする。
   * 
   * @return
   */
  public T pop();

  /**
   * 設定によるリストの末尾からの要素を返す。<br>
   * ポップ操作が発生しない場合は次に参照される要素とは異なる事があります。
   * 
   * @return
   */
  public T peek();

  /**
   * キューがそのオブジェクトを保持しているかを確認する。
   * 
   * @param obj
   * @return
   */
  public boolean contain(T obj);

  /**
   * 設定によるリストの先頭に要素をプッシュする。
   * 
   * @param obj
   */
  public boolean push(T obj);

  /**
   * このバッファーから指定されたオブジェクトを削除する。<br>
   * オブジェクトが削除されたかどうかを返します。<br>
   * このメソッドはObject#equalsの結果をキーにします。
   * 
   * @return
   */
  public boolean remove(T obj);

  /**
   * このバッファーの内容をリストへそのまま出力します。<br>
   * このメソッドはObjectの状態を変更しません。
   * 
   * @param list
   */
  public void dump(List<Object> list);

  /**
   * 現在のキューの状態が空かどうか。
   * 
   * @return
   */
  public boolean isEmpty();

  /**
   * キューが満杯かどうか。
   * 
   * @return
   */
  public boolean isFull();

  /**
   * プッシュでトレイが満杯の場合は更新を待つ。
   * 
   * @param timeout
   */
  public void waitOnPush(long timeout);

  /**
   * ポップで空のトレイがある場合は更新を待つ。
   * 
   * @param timeout
   */
  public void waitOnPop(long timeout);

  /**
   * ポップでの更新を通知。
   */
  public void notifyPop();

  /**
   * プッシュでの更新を通知。
   */
  public void notifyPush();

  /**
   * キューをクリアする。
   */
  public void clear();

  /**
   * イベントリスナーをセットする。<br>
   * 
   * @param listener
   */
  public void setInOutEventListener(IBufferEventListener listener);

  /**
   * イベントリスナーを削除する。<br>
   * 
   * @param listener
   */
  public void removeInOutEventListener(IBufferEventListener listener);

  /**
   * イベントを呼び出す。
   * 
   * @param type
   *          イベントタイプ。
   */
  public void event(int type);

  /**
   * イベントを呼び出す。
   * 
   * @param type
   *          イベントタイプ。
   * @param message
   *          通知メッセージ。
   */
  public void eventWithMessage(int type, Object message);
}
