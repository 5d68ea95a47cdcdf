/*
 * Keeps a list of listeners tied to one buffer and passes each event to every registered listener,
 * with that buffer as the source. Registration and removal are synchronized on this object, and
 * add ignores a listener that is already present by equals.
 */
package world.dragon.util.buffer;

import java.util.ArrayList;

/**
 * Bufferクラスに組み込むイベントリスナーの機能。<br>
 * リスナーの登録と削除は同期処理されます。
 */
public final class BufferEventListenerSupport {
  /**
   * The buffer handed to every listener as the event source.
   */
  final IBuffer handler;

  final ArrayList<IBufferEventListener> listeners = new ArrayList<IBufferEventListener>();

  public BufferEventListenerSupport(final IBuffer buffer) {
    this.handler = buffer;
  }

  /**
   * リスナーを登録する。<br>
   * 
   * @param listener
   */
  final synchronized void add(final IBufferEventListener listener) {
    // すでに登録済みの場合は何もしない。
    if (listeners.contains(listener)) {
      return;
    }

    // リストへ追加
    listeners.add(listener);
  }

  /**
   * 対象のリスナーを削除する。
   * 
   * @param listener
   */
  final synchronized void remove(final IBufferEventListener listener) {
    listeners.remove(listener);
  }

  /**
   * IBufferEventListenerのinvoke用メソッド。
   * 
   * @param type
   */
  public final void event(final int type) {
    // The size is read once before the loop, so the loop visits the first length entries of the
    // live list.
    final ArrayList<IBufferEventListener> list = listeners;
    final int length = list.size();

    IBufferEventListener elm;

    for (int i = 0; i < length; i++) {
      elm = list.get(i);
      elm.event(handler, type);
    }
  }

  /**
   * IBufferEventListenerのinvoke用メソッド。
   * 
   * @param type
   * @param message
   */
  public final void eventWithMessage(final int type, final Object message) {
    final ArrayList<IBufferEventListener> list = listeners;
    final int length = list.size();

    IBufferEventListener elm;

    for (int i = 0; i < length; i++) {
      elm = list.get(i);
      elm.eventWithMessage(handler, type, message);
    }
  }

}
