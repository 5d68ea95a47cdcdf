/*
 * Maps an IBuffer event type constant to its constant name through EVENT_NAME_MAP.
 */
package world.dragon.util.buffer;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;

/**
 * このクラスはBufferのユーティリティクラスです。
 */
public final class BufferUtil {

  /**
   * イベントの名称を取得する。
   * 
   * @param type
   * @return
   */
  public static final String getEventName(final int type) {
    if (type < 0) {
      ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("type.must.be.positive.value", String.valueOf(type)));
    }

    final String name = IBuffer.EVENT_NAME_MAP.getConstantName(type, null);

    if (name != null) {
      return name;
    }

    // Negative and unknown types are both reported through ExceptionGW with the same code; if that
    // call returns, null is returned.
    ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("type.range.exceed", String.valueOf(type)));

    return null;
  }
}
