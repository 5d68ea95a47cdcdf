/*
 * Parses a string of tokens separated by spaces, tabs, line breaks or commas and ORs their int
 * values together. An all-digit token is parsed as a decimal, and any other token is resolved as a
 * static field name through ReflectUtil. The scratch buffer is borrowed from ResourceContext and
 * handed back in finally.
 */
package world.dragon.util.convertor;

import world.dragon.lang.DigestClassLoader;
import world.dragon.lang.ReflectUtil;
import world.dragon.lang.ResourceContext;

/**
 * 引数の文字列からIntegerまたはint値をとる。<br>
 * 種別指定の文字列は数値、定数補完を問わず対応しています。<br>
 * 空白またはカンマで区切られた各要素（10進数または static フィールド名）の値をOR結合します。
 */
public final class IntegerCompositeValueFinder implements IValueFinder<Integer> {
  public final Integer extract(final String value) {
    // パラメータが空の場合はここですぐにnullを返す。
    if (value == null) {
      return null;
    }

    // バッファ（状態の初期化を忘れないこと！）
    StringBuffer buffer = null;

    // 返却値（デフォルトは０）
    int returnValue = 0;

    try {
      buffer = ResourceContext.getAppendable();

      // 初期化は必須
      buffer.setLength(0);

      // Reset to true at each separator and cleared by any non-digit, so it records whether the
      // current token is all digits; for "1, 4" the result is 1 | 4 = 5.
      boolean refCase = true;

      // １文字ずつの解析
      for (int i = 0; i < value.length(); i++) {
        final char elm = value.charAt(i);

        switch(elm) {
        case '\r':
        case '\n':
        case '\t':
        case ' ':
        case ',':
          if (buffer.length() > 0) {
            returnValue |= extract(buffer.toString(), refCase);
            buffer.setLength(0);
          }

          // 次の判定のために数フラグを復帰させる。
          refCase = true;
          break;

        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          buffer.append(elm);
          break;

        // A sign or letter makes the token a field name, so -1 is looked up rather than parsed.
        default:
          refCase = false;
          buffer.append(elm);
          break;
        }
      }

      // Flushes the last token, which has no trailing separator.
      if (buffer.length() > 0) {
        returnValue |= extract(buffer.toString(), refCase);

        // クリア
        buffer.setLength(0);
      }
    } finally {
      ResourceContext.recycleAppendable(buffer);
    }

    return returnValue;
  }

  /**
   * 値を数値パースする。
   * 
   * @param uri
   * @param numcase
   * @return
   */
  private final int extract(final String uri, final boolean numcase) {
    if (numcase) {
      return Integer.parseInt(uri);
    } else {
      final Object obj = ReflectUtil.getStaticFieldValue(uri, DigestClassLoader.getClassloader());

      if (obj instanceof Number) {
        return ((Number)obj).intValue();
      } else if (obj instanceof Character) {
        // Only the low eight bits of a char field are used, so 'A' gives 65.
        return ((Character)obj).charValue() & 0xFF;
      } else if (obj instanceof RuntimeException) {
        throw (RuntimeException)obj;
      } else {
        throw new RuntimeException("invalid int value:" + uri);
      }
    }
  }
}
