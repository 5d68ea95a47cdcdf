/*
 * Singleton registry of named ParameterFunction objects, preloaded with unique and
 * current_YYYYMMDD, where registFunction adds or replaces entries. evaluate splits its syntax at
 * the first dot into a function name and an argument.
 */
package world.dragon.util.convertor;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;
import world.dragon.util.DateUtil;
import world.dragon.util.UniqueKey;

public final class ParameterFunctionContext {

  private static final ParameterFunctionContext context = new ParameterFunctionContext();

  public static final ParameterFunctionContext getContext() {
    return context;
  }

  private final ArrayMap<String, ParameterFunction> function = ArrayMap.getInstance();

  private ParameterFunctionContext() {
    // ユニークキーを取得
    function.put("unique", new ParameterFunction() {
      public final Object evaluate(final String syntax) {
        return UniqueKey.getUniqueKey();
      }
    });

    // システムデフォルトの現在日付取得。
    function.put("current_YYYYMMDD", new ParameterFunction() {
      public final Object evaluate(final String syntax) {
        return DateUtil.getFormatDate(DateUtil.YYYYMMDD);
      }
    });
  }

  public final void registFunction(final String key, final ParameterFunction fn) {
    function.put(key, fn);
  }

  private final ParameterFunction lookup(final String key) {
    final ParameterFunction fn = function.get(key);

    // An unknown name is reported through ExceptionGW; if that call returns, null comes back and
    // evaluate fails with a NullPointerException.
    if (fn == null) {
      ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("cannot.find.function", key));
    }

    return fn;
  }

  public final Object evaluate(final String syntax) {
    final int index = syntax.indexOf(".");

    // Example: unique calls its function with null, while fn.a.b calls fn with a.b.
    if (index < 0) {
      return lookup(syntax).evaluate(null);
    } else {
      return lookup(syntax.substring(0, index)).evaluate(syntax.substring(index + 1));
    }
  }
}
