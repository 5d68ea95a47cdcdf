/*
 * Resolves values written as @@Name:=args. It loads the class Name through the ValueFinderContext
 * class loader, instantiates it as an IValueFinder and passes it the text after :=. load registers
 * one instance at priority 0 and installs the DigestClassLoader loader, and finder instances are
 * obtained from a HashedObjectContainer keyed by name. Values without that form yield null, so
 * later contexts can handle them.
 */
package world.dragon.util.convertor;

import java.util.jar.Attributes;

import world.dragon.lang.Constant;
import world.dragon.lang.DigestClassLoader;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.HashedObjectContainer;

/**
 * 共通のインスタンス解決。
 * 
 */
public final class CommonValueFinderContext implements IValueFinderContext {
  private static final String packageName = Constant.getPackageName(CommonValueFinderContext.class);

  /**
   * 共通のインスタンス解決を組み込む。
   * 
   * @param attr
   */
  public static final void load(final Attributes attr) {
    ValueFinderContext.getContext().addValueFinderContext(new CommonValueFinderContext());
    ValueFinderContext.getContext().setClassLoader(DigestClassLoader.getClassloader());
  }

  private final HashedObjectContainer<String, IValueFinder> container = new HashedObjectContainer<String, IValueFinder>() {
    @Override
    protected IValueFinder make(final String key) {
      String name = key;

      // "."で始まる場合はこのパッケージからの相対名とする。
      if (key.startsWith(".")) {
        name = packageName.concat(key);
      }

      Object instance = null;
      try {
        instance = context.loadClass(name).newInstance();
        if (!(instance instanceof IValueFinder)) {
          ExceptionGW.filterMessage("invalid.finder.class:" + name);
        }

        return (IValueFinder)instance;
      } catch (final Throwable e) {
        return new NullValueFinder(e);
      }
    }
  };

  /**
   * ValueFinderContext sets this when the context is added, and make uses it to load classes, so a
   * lookup made before registration ends in a NullValueFinder.
   */
  ValueFinderContext context = null;

  private CommonValueFinderContext() {
  }

  public final void setContext(final ValueFinderContext context) {
    this.context = context;
  }

  public final int getPriority() {
    return 0;
  }

  /**
   * 書式: @@XxxFinder:=xxx
   */
  public final Object extractValue(final String value, final Class targetClass) {
    int idx = -1;

    // Example: @@.IntegerConvert:=42 gives the class key .IntegerConvert and the args 42, while a
    // value lacking @@ or := returns null.
    if (value.startsWith("@@") && (idx = value.indexOf(":=")) >= 0) {
      final String className = value.substring(2, idx);
      final String args = value.substring(idx + 2);

      IValueFinder finder = container.getInstance(className);

      if (finder == null) {
        return null;
      }

      final Object returnValue = finder.extract(args);

      // Primitive targets skip the instance check, because a boxed result such as Integer is never
      // an instance of int.class.
      if (returnValue != null && targetClass != null && !targetClass.isPrimitive() && !targetClass.isInstance(returnValue)) {
        throw new RuntimeException(ResourceContext.getBundledMessage("unexpected.reference.object", targetClass.getName(), returnValue.getClass().getName()));
      }

      return returnValue;
    }

    return null;
  }

  static final class NullValueFinder implements IValueFinder {
    final Throwable stack;

    NullValueFinder(final Throwable throwable) {
      this.stack = throwable;
    }

    public Object extract(final String value) {
      CommonLogGW.warn(ResourceContext.getBundledMessage("invoke.null.finder", value), stack);
      return null;
    }
  }
}
