/*
 * No-op implementations of both listener callbacks, so subclasses override only the event they
 * need.
 */
package world.dragon.util.buffer;

/**
 * バッファーのイベントリスナーを実装するためのアダプタ。<br>
 * 必要なイベントのメソッドのみオーバーライドしてください。
 * 
 */
public abstract class BufferEventListenerAdapter implements IBufferEventListener {
  public void event(IBuffer handler, int type) {
  }

  public void eventWithMessage(IBuffer handler, int type, Object message) {
  }
}
