/*
 * Returns the value of the static field named by the trimmed string and rethrows a
 * RuntimeException that ReflectUtil hands back as its result. Null input, or input under three
 * characters, yields null.
 */
package world.dragon.util.convertor;

import world.dragon.lang.DigestClassLoader;
import world.dragon.lang.ReflectUtil;

public final class ObjectValueFinder implements IValueFinder {
  public Object extract(final String value) {
    // ２文字以下の値は参照先として扱わずnullを返す。
    if (value == null || value.length() < 3) {
      return null;
    }

    final Object obj = ReflectUtil.getStaticFieldValue(value.trim(), DigestClassLoader.getClassloader());
    if (obj instanceof RuntimeException) {
      throw (RuntimeException)obj;
    } else {
      return obj;
    }
  }
}
