/*
 * Class loader that searches merged loaders in the order they were registered before asking its
 * parent, and caches each loaded class and each failure by name. A single shared instance is
 * exposed through static helpers: registGlobalLoader and removeGlobalLoader edit its list,
 * loadSharedClass resolves names through it with Class.forName, and getResourceAsStream reads a
 * resource either relative to a given class or from the shared loader.
 */
package world.dragon.lang;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import world.dragon.logging.CommonLogGW;

public final class CombinedClassLoader extends ClassLoader {
	private final static CombinedClassLoader sharedClassLoader = new CombinedClassLoader();

	static public ClassLoader getSharedclassloader() {
		return sharedClassLoader;
	}

	final public static void registGlobalLoader(ClassLoader loader) {
		sharedClassLoader.merge(loader);
	}

	final public static void removeGlobalLoader(ClassLoader loader) {
		sharedClassLoader.reject(loader);
	}

	/**
	 * Defaults init to false, so this call does not run the class's static initializer.
	 */
	final static public Class loadSharedClass(String name) throws ClassNotFoundException {
		return loadSharedClass(name, false);
	}

	final static public Class loadSharedClass(String name, boolean init) throws ClassNotFoundException {
		return Class.forName(name, init, sharedClassLoader);
	}

	/**
	 * A non-null class resolves the resource with Class.getResourceAsStream, where names without a
	 * leading slash are relative to that class's package. Otherwise the shared loader searches its
	 * merged loaders, then its parent.
	 */
	final static public InputStream getResourceAsStream(Class c, String resource) {
		if (c != null)
			return c.getResourceAsStream(resource);
		ClassLoader loader = sharedClassLoader;
		return getResourceFromLoader((loader == null) ? Constant.class.getClassLoader() : loader, resource);
	}

	/**
	 * A null loader is reported through ExceptionGW with code 131071 and, if that call returns,
	 * the result is null. A lookup that throws is logged as a warning, passed to filterThrowable,
	 * and also ends in null.
	 */
	final static public InputStream getResourceFromLoader(ClassLoader loader, String resource) {
		if (loader == null) {
			ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("loader.must.be.not.null", resource));
			return null;
		}
		try {
			return loader.getResourceAsStream(resource);
		} catch (Throwable thw) {
			CommonLogGW.warn(ResourceContext.getBundledMessage("classloader.load.class.fail", loader.getClass().getName(), loader.toString(), resource));
			ExceptionGW.filterThrowable(131071, ResourceContext.getBundledMessage("CommonLogGW.lookup.fail", resource, loader.getClass().getName()), thw);
		}
		return null;
	}

	/**
	 * Search order for classes and resources: merge appends, so the first registered loader wins
	 * when two can supply the same name.
	 */
	final ArrayList<ClassLoader> loaders = new ArrayList<ClassLoader>();
	/**
	 * Per-name caches: a class found once is returned again without a search, and a failed name
	 * rethrows its stored exception without asking the loaders again, even after new loaders are
	 * merged.
	 */
	final HashMap<String, Class> map = new HashMap<String, Class>();
	final HashMap<String, ClassNotFoundException> errors = new HashMap<String, ClassNotFoundException>();

	public CombinedClassLoader() {
		this(CombinedClassLoader.class.getClassLoader());
	}

	public CombinedClassLoader(ClassLoader loader) {
		super(loader);
	}

	/**
	 * contains compares with equals, so each loader appears at most once; reject removes it, and
	 * removing one that is absent changes nothing.
	 */
	synchronized final public void merge(ClassLoader loader) {
		if (loaders.contains(loader))
			return;
		loaders.add(loader);
	}

	synchronized final public void reject(ClassLoader loader) {
		loaders.remove(loader);
	}

	/**
	 * Loaders that throw are skipped like ones that return null. With no hit, the parent is asked,
	 * or the base ClassLoader lookup runs when the parent is null.
	 */
	@Override
	public InputStream getResourceAsStream(String name) {
		for (ClassLoader loader : loaders) {
			try {
				InputStream in = loader.getResourceAsStream(name);
				if (in != null)
					return in;
			} catch (Throwable thw) {
			}
		}
		return (getParent() == null) ? super.getResourceAsStream(name) : getParent().getResourceAsStream(name);
	}

	@Override
	synchronized protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class clazz = map.get(name);
		if (clazz != null)
			return clazz;
		if (errors.containsKey(name))
			throw errors.get(name);
		try {
			clazz = _load(name);
			map.put(name, clazz);
			return clazz;
		} catch (Throwable thw) {
			// _load swallows errors from the merged loaders, so a throwable that is not a
			// ClassNotFoundException comes from the final super.loadClass; it is wrapped with the
			// original as the cause.
			ClassNotFoundException cnfe = (thw instanceof ClassNotFoundException) ? (ClassNotFoundException) thw : new ClassNotFoundException(name + " find error", thw);
			errors.put(name, cnfe);
			throw cnfe;
		}
	}

	/**
	 * Tries each merged loader in order, and any throwable moves on to the next. Only after all
	 * fail does the standard parent-first lookup run, with resolve true.
	 */
	final private Class<?> _load(String name) throws ClassNotFoundException {
		for (ClassLoader loader : loaders) {
			try {
				return loader.loadClass(name);
			} catch (Throwable thw) {
				continue;
			}
		}
		return super.loadClass(name, true);
	}
}
