/*
 * A single shared class loader that searches a list of registered loaders before its own parent,
 * so classes and resources from merged loaders resolve through one place. The static helpers route
 * lookups through that instance, and loadSharedClass maps primitive names before calling
 * Class.forName with it. loadClass caches both found classes and ClassNotFoundExceptions per name
 * under the instance lock. merge clears the failure cache, so names that failed earlier are
 * retried once a loader is added.
 */
package world.dragon.lang;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.jar.Attributes;

import world.dragon.util.StringUtils;
import world.dragon.util.convertor.ValueFinderContext;

/**
 * 抽象的SystemClassLoader
 * 	系统的对象都应该调用本的类
 *
 */
public final class DigestClassLoader extends ClassLoader {

	private static final DigestClassLoader sharedClassLoader = new DigestClassLoader();

	public static ClassLoader getClassloader() {
		return sharedClassLoader;
	}

	public static final void registGlobalLoader(ClassLoader loader) {
		sharedClassLoader.merge(loader);
	}

	public static final void removeGlobalLoader(ClassLoader loader) {
		sharedClassLoader.reject(loader);
	}

	public static final void load(Attributes attr) {
		ValueFinderContext.getContext().setClassLoader(sharedClassLoader);
	}

	public static final Class loadSharedClass(final String className) {
		return loadSharedClass(className, false, true);
	}

	public static final Class loadSharedClass(final String className, boolean initialize) {
		return loadSharedClass(className, initialize, true);
	}

	/**
	 * 加载共享类
	 * 
	 * @param className 类名
	 * @param initialize 是否初始化
	 * @param robust 加载失败时是否报告异常；为false时类不存在直接返回null
	 * @return 类实例
	 */
	public static final Class loadSharedClass(final String className, boolean initialize, boolean robust) {
		// Names found in the primitive table return without touching any loader.
		Class clazz = PrimitiveObjectTypes.PRIMITIVE_MAP.get(className);
		if (clazz != null) {
			return clazz;
		}
		try {
			return Class.forName(className, initialize, sharedClassLoader);
		} catch (Throwable e) {
			// With robust set, the failure goes to ExceptionGW, whose default handler throws, so
			// null is returned when robust is false or when an installed handler returns normally.
			if (robust) {
				ExceptionGW.filterThrowable(StringUtils
						.getSequenceMappedMessage("class.load.error", className), e);
			}
			return null;
		}
	}

	/**
	 * 通过指定的加载器加载资源 <br/>
	 * 默认资源加载器为 <b>clazz</b>  <br/>
	 * 如果未指定，则使用共享类加载器 <br/>
	 * 最后是Constant的类加载器 <br/>
	 * 
	 * @param clazz 完成加载的类
	 * @param path 资源名
	 * @return 输入流
	 */
	public static final InputStream getResourceAsStream(final Class clazz, final String path) {
		if (clazz != null) {
			return clazz.getResourceAsStream(path);
		} else {
			ClassLoader loader = sharedClassLoader;
			return getResourceFromLoader(loader == null ? Constant.class.getClassLoader() : loader, path);
		}
	}

	/**
	 * 从指定的类加载器中锁定资源 <br/>
	 * 
	 * @param loader 类加载器
	 * @param path 资源名
	 * @return 输入流
	 */
	public static final InputStream getResourceFromLoader(final ClassLoader loader, final String path) {
		// A null loader is reported through ExceptionGW before any lookup; the null return is
		// reached only if the handler does not throw.
		if (loader == null) {
			// PRE 要求加载器必须存在
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("loader.must.be.not.null", path));
			return null;
		}
		try {
			return loader.getResourceAsStream(path);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("CommonLogGW.lookup.fail", path, loader.getClass()
					.getName()), thw);
			return null;
		}
	}

	final ArrayList<ClassLoader> loaders;

	final HashMap<String, Class> map = new HashMap<String, Class>();

	final HashMap<String, ClassNotFoundException> errors = new HashMap<String, ClassNotFoundException>();

	private DigestClassLoader() {
		super(DigestClassLoader.class.getClassLoader());
		loaders = new ArrayList<ClassLoader>();
	}

	public final synchronized void merge(ClassLoader loader) {
		// Duplicate registration is ignored, so each loader appears once and keeps its first
		// position in the search order.
		if (loaders.contains(loader)) {
			return;
		}
		loaders.add(loader);
		// Dropping cached failures lets names that failed before be tried again against the newly
		// added loader.
		errors.clear();
	}

	public final synchronized void reject(ClassLoader loader) {
		// Classes already cached from this loader stay in the map and are still returned by
		// loadClass.
		loaders.remove(loader);
	}

	/**
	 * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String)
	 */
	@Override
	public InputStream getResourceAsStream(String name) {
		final ArrayList<ClassLoader> list = this.loaders;
		final int length = list.size();
		// Loaders are tried in registration order; the first non-null stream wins, and an
		// exception from one loader is swallowed so the next is tried.
		for (int i = 0; i < length; i++) {
			ClassLoader loader = list.get(i);
			try {
				InputStream in = loader.getResourceAsStream(name);
				if (in == null) {
					continue;
				}
				return in;
			} catch (Throwable thw) {
			}
		}
		return getParent() == null ? super.getResourceAsStream(name) : getParent().getResourceAsStream(name);
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class clazz = map.get(name);
		if (clazz != null) {
			return clazz;
		}

		// A name that failed before rethrows the same stored exception instance without searching
		// again, until merge clears the table.
		if (errors.containsKey(name)) {
			throw errors.get(name);
		}

		try {
			clazz = _load(name);
			map.put(name, clazz);
			return clazz;
		} catch (Throwable thw) {
			// Any other throwable, such as a linkage error, is wrapped so that a
			// ClassNotFoundException can be cached and thrown.
			ClassNotFoundException cnfe =
					thw instanceof ClassNotFoundException ? (ClassNotFoundException)thw : new ClassNotFoundException(name + " find error", thw);
			errors.put(name, cnfe);
			throw cnfe;
		}
	}

	private final Class<?> _load(String name) throws ClassNotFoundException {
		final ArrayList<ClassLoader> list = this.loaders;
		final int length = list.size();
		for (int i = 0; i < length; i++) {
			ClassLoader loader = list.get(i);
			try {
				return loader.loadClass(name);
			} catch (Throwable thw) {
			}
		}
		// Only after every registered loader fails does the default parent-first lookup run, with
		// resolve forced to true.
		return super.loadClass(name, true);
	}
}
