/*
 * Converts a string to the target class through TypeConvertUtil and rethrows any RuntimeException
 * it hands back as a result. Priority Integer.MAX_VALUE sorts it after every other finder context
 * in ValueFinderContext.
 */
package world.dragon.util.convertor;

import world.dragon.util.TypeConvertUtil;

/**
 * このクラスは対象の型に基づいて文字列を値に変換する。
 */
public final class BaseOnTypeFinder implements IValueFinderContext {
  public final Object extractValue(final String value, final Class targetClass) {
    final Object obj = TypeConvertUtil.getParamValueBaseOnType(targetClass, value);
    if (obj instanceof RuntimeException) {
      throw (RuntimeException)obj;
    } else {
      return obj;
    }
  }

  public int getPriority() {
    return Integer.MAX_VALUE;
  }

  public void setContext(final ValueFinderContext context) {
  }
}
