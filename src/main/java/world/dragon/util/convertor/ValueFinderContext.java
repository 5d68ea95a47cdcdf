/*
 * Singleton chain of IValueFinderContext objects kept sorted by ascending priority.
 * extractValueFinder asks each one in turn and returns the first non-null result. The context also
 * holds the class loader that finders use to load their classes, which defaults to the loader of
 * this class.
 */
package world.dragon.util.convertor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 値の解決をするシングルトン文脈。
 * 
 */
public final class ValueFinderContext {
  private static ValueFinderContext context = null;

  public static final ValueFinderContext getContext() {
    if (context == null) {
      // 文脈はSingletonで持ち、最初の参照時に初期化する。
      context = new ValueFinderContext();
    }

    return context;
  }

  ClassLoader classLoader = ValueFinderContext.class.getClassLoader();

  final List<IValueFinderContext> finderContext = new ArrayList<IValueFinderContext>();

  private final Comparator<IValueFinderContext> contextComparator = new Comparator<IValueFinderContext>() {
    public final int compare(IValueFinderContext o1, IValueFinderContext o2) {
      // Lower priority runs first, so CommonValueFinderContext at 0 comes before BaseOnTypeFinder
      // at Integer.MAX_VALUE.
      return o1.getPriority() - o2.getPriority();
    }
  };

  private ValueFinderContext() {
  }

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public final Class<?> loadClass(String className) throws ClassNotFoundException {
    return this.classLoader.loadClass(className);
  }

  /**
   * 値を取得するためのコンテキストを加える。<br>
   * アプリケーション初期化時に指定する。（同じインスタンスは重複して登録されません。）
   * 
   * @param elm
   */
  public final void addValueFinderContext(final IValueFinderContext elm) {
    if (elm == null) {
      return;
    }

    synchronized (finderContext) {
      // setContext is called before the duplicate check, so a duplicate by equals still gets this
      // context set but is not added again.
      elm.setContext(this);

      // 重複チェック。
      if (finderContext.contains(elm)) {
        return;
      }

      finderContext.add(elm);

      Collections.sort(finderContext, contextComparator);
    }
  }

  /**
   * 値を取得する。<br>
   * 外部インターフェース向けのメソッド。
   * 
   * @param value
   * @param targetClass
   * @return
   */
  public final Object extractValueFinder(final String value, final Class targetClass) {
    final List<IValueFinderContext> list = finderContext;
    final int length = list.size();

    IValueFinderContext ctx;

    for (int i = 0; i < length; i++) {
      ctx = list.get(i);

      final Object obj = ctx.extractValue(value, targetClass);

      // A null result passes to the next context, and if every context returns null, so does this
      // method.
      if (obj != null) {
        return obj;
      }
    }

    return null;
  }
}
