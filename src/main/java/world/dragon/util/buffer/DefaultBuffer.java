/*
 * Stores elements in an ArrayList that also serves as the monitor for locked list access and for
 * wait/notify between producers and consumers. A queue inserts at index 0 and a stack appends,
 * while pop and peek both take the last element, so one list gives both orders. Push applies the
 * optional uniqueness rule and size limit, and it reports a full buffer to one optional listener.
 */
package world.dragon.util.buffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import world.dragon.lang.ObjectFinalizer;

/**
 * IBufferのデフォルトの実装クラスです。（ArrayListを使っています）<br>
 * 
 * @param <T>
 */
final public class DefaultBuffer<T> implements IBuffer<T> {

  private final ArrayList<T> list = new ArrayList<T>();

  final boolean fifo;

  final int limit;

  final boolean constraint;

  /**
   * コンストラクタ。
   * 
   * @param fifo
   *          trueの場合はキュー、falseの場合はスタック。
   * @param limit
   *          保持できる要素の上限。０以下の場合は上限なし。
   * @param constraint
   *          trueの場合は同じ要素の重複を許さない。
   */
  public DefaultBuffer(final boolean fifo, final int limit, final boolean constraint) {
    this.limit = limit;
    this.fifo = fifo;
    this.constraint = constraint;
  }

  public void clear() {
    list.clear();
  }

  public int getLimit() {
    return limit;
  }

  public boolean isEmpty() {
    return list.isEmpty();
  }

  public boolean isFull() {
    // このバッファーは上限に達することがない。
    return false;
  }

  public void notifyPop() {
    synchronized (list) {
      list.notifyAll();
    }
  }

  public void notifyPush() {
    synchronized (list) {
      list.notifyAll();
    }
  }

  public final T peek() {
    // 最初にバッファーの状態をチェック
    if (isEmpty()) {
      return null;
    }

    // リストの状態をチェック
    synchronized (list) {
      // isEmpty was read outside the lock, so the size is checked again here, because another
      // thread may have emptied the list in the meantime.
      final int size = list.size();

      if (size == 0) {
        return null;
      } else {
        return list.get(list.size() - 1);
      }
    }
  }

  public boolean remove(final T obj) {
    synchronized (list) {
      return list.remove(obj);
    }
  }

  public T pop() {
    // 最初にバッファーの状態をチェック
    if (isEmpty()) {
      return null;
    }

    // リストの状態をチェック
    T obj = null;
    synchronized (list) {
      final int size = list.size();

      if (size == 0) {
        return null;
      } else {
        // Example: queue pushes of a then b give [b, a] and pop returns a; stack pushes give [a,
        // b] and pop returns b.
        try {
          // キューは先頭へ、スタックは末尾へ追加しているので、どちらも末尾から取り出す。
          obj = list.remove(size - 1);
        } finally {
          list.notifyAll();
        }

        return obj;
      }
    }
  }

  public synchronized boolean push(final T obj) {
    synchronized (list) {
      try {
        // Duplicates are found by equals and checked before the limit, so a duplicate throws a
        // RuntimeException even when the buffer is full.
        if (this.constraint && list.contains(obj)) {
          throw new RuntimeException("constraint fail [duplicate instance]:" + obj.toString());
        }

        // With limit 3 and three elements held, EVENT_EXCEED_LIMIT goes to the listener if one is
        // set, and the push returns false.
        if (this.limit > 0 && list.size() >= this.limit) {
          if (listener != null) {
            listener.event(this, EVENT_EXCEED_LIMIT);
          }

          return false;
        }

        if (fifo) {
          list.add(0, obj);
        } else {
          list.add(obj);
        }
      } finally {
        // Runs on every outcome, including rejection and the duplicate exception, so waiting
        // threads always wake.
        list.notifyAll();
      }
      return true;
    }
  }

  public int size() {
    synchronized (list) {
      return list.size();
    }
  }

  /**
   * Waits on the monitor that push and pop notify. A timeout of 0 waits until notified, and an
   * interrupt is swallowed, so callers must recheck the buffer.
   */
  public void waitOnPop(final long timeout) {
    synchronized (list) {
      try {
        list.wait(timeout);
      } catch (final InterruptedException e) {
        // 空のハンドリング。
      }
    }
  }

  public void waitOnPush(final long timeout) {
    synchronized (list) {
      try {
        list.wait(timeout);
      } catch (final InterruptedException e) {
        // 空のハンドリング。
      }
    }
  }

  /**
   * イベントリスナー。
   */
  IBufferEventListener listener = null;

  public void setInOutEventListener(final IBufferEventListener listener) {
    this.listener = listener;
  }

  public void removeInOutEventListener(final IBufferEventListener listener) {
    this.listener = null;
  }

  public void close() throws IOException {
    ObjectFinalizer.finalizeList(list);
  }

  public void event(final int type) {
    if (listener == null) {
      return;
    }

    listener.event(this, type);
  }

  public void eventWithMessage(final int type, final Object message) {
    if (listener == null) {
      return;
    }

    listener.eventWithMessage(this, type, message);
  }

  public boolean contain(final Object obj) {
    synchronized (list) {
      return list.contains(obj);
    }
  }

  public void dump(final List<Object> list) {
    synchronized (this.list) {
      list.addAll(this.list);
    }
  }
}
