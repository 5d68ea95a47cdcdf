/*
 * Releases resources held by arbitrary objects. _finalize dispatches on type: PermanentInstance is
 * left alone, Closeables and Destroyables are closed or destroyed, and object arrays, maps and
 * lists are walked recursively. Files are deleted, and sockets and JDBC objects are closed. Any
 * other class gets a per-class DestroyControl built from the registered FinalizeMethodFinders,
 * cached in methodContainer under its lock. _destroy differs by sending Destroyables and arrays
 * through destroy first. Errors from the close helpers go to ExceptionGW.ignore, and reflective
 * destroy calls swallow them.
 */
package world.dragon.lang;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.ZipFile;

import world.dragon.util.SequenceMap;

public final class ObjectFinalizer {
	/**
	 * Finders are consulted only for classes not yet in methodContainer, so a finder added later
	 * does not change classes already resolved.
	 */
	public static final void addFinalizeMethodFinder(FinalizeMethodFinder finder) {
		finalizeMethodFinder.add(finder);
	}

	/**
	 * The argument must be an array, otherwise Array.getLength throws IllegalArgumentException.
	 */
	public static final void closeArray(Object array) {
		final int length = Array.getLength(array);
		for (int i = 0; i < length; i++) {
			Object obj = Array.get(array, i);
			_finalize(obj);
		}
	}

	/**
	 * Checks run in order and the first match wins, so an object that is both Closeable and a Map
	 * is only closed, not emptied.
	 */
	public static final void _finalize(Object obj) {
		if ((obj == null) || (obj instanceof PermanentInstance))
			return;
		if (obj instanceof Closeable) {
			close((Closeable) obj);
			return;
		}
		if (obj instanceof Destroyable) {
			destroy((Destroyable) obj);
			return;
		}
		// Primitive arrays hold no resources and are skipped. For example, an int[] returns here,
		// while an Object[] holding a Socket closes that socket.
		if (obj.getClass().isArray()) {
			if (obj.getClass().getComponentType().isPrimitive())
				return;
			closeArray(obj);
			return;
		}
		// A File is finalized by deleting it from disk.
		if (obj instanceof File) {
			finalize((File) obj);
			return;
		}
		if (obj instanceof Socket) {
			close((Socket) obj);
			return;
		}
		if (obj instanceof Connection) {
			close((Connection) obj);
			return;
		}
		if (obj instanceof Statement) {
			close((Statement) obj);
			return;
		}
		if (obj instanceof ResultSet) {
			close((ResultSet) obj);
			return;
		}
		if (obj instanceof Map) {
			finalizeMap((Map) obj);
			return;
		}
		// There is no return here. After a list is emptied, the reflective lookup below still runs
		// for its class, and java.* lists such as ArrayList get the no-op control.
		if (obj instanceof List)
			finalizeList((List) obj);
		Class clazz = obj.getClass();
		// Throwables from the found methods are swallowed inside ListBaseDestroyControl, and any
		// others here.
		DestroyControl method = getDestroyMethod(clazz);
		if (method != null)
			try {
				method.destroy(obj);
			} catch (Throwable thw) {
			}
	}

	/**
	 * Destroyables and object arrays take the destroy path, with array elements recursing through
	 * _destroy. Everything else falls back to _finalize.
	 */
	public static final void _destroy(Object obj) {
		if (obj == null)
			return;
		if (obj instanceof Destroyable)
			destroy((Destroyable) obj);
		else if (obj.getClass().isArray()) {
			if (obj.getClass().getComponentType().isPrimitive())
				return;
			destroyArray(obj);
		} else
			_finalize(obj);
	}

	/**
	 * Classes under java. and javax. get the no-op control without lookup or caching. For other
	 * classes, a cache miss lets every finder append candidate methods. A non-empty result becomes
	 * a ListBaseDestroyControl, and an empty one caches NULL_CONTROL so the search is not
	 * repeated. Finders run while holding the methodContainer lock.
	 */
	private static final DestroyControl getDestroyMethod(Class clazz) {
		final String className = clazz.getName();
		if (className.startsWith("java.") || className.startsWith("javax."))
			return NULL_CONTROL;
		DestroyControl control = null;
		synchronized (methodContainer) {
			control = methodContainer.get(clazz);
			if (control != null)
				return control;
			List<FinalizeMethodFinder> finderList = finalizeMethodFinder;
			int length = finderList.size();
			ArrayList<Method> methodList = new ArrayList<Method>();
			for (int i = 0; i < length; i++) {
				FinalizeMethodFinder finder = finderList.get(i);
				finder.lookup(clazz, methodList);
			}
			if (methodList.size() > 0) {
				control = new ListBaseDestroyControl(methodList);
				methodContainer.put(clazz, control);
				return control;
			}
			methodContainer.put(clazz, NULL_CONTROL);
			return NULL_CONTROL;
		}
	}

	public static final void finalize(File file) {
		if (file == null)
			return;
		file.delete();
	}

	/**
	 * A SequenceMap is walked by index, any other map through entrySet. Both keys and values are
	 * finalized before the map is cleared, so the map must support clear.
	 */
	public static final void finalizeMap(Map<?, ?> map) {
		if (map == null)
			return;
		if (map instanceof SequenceMap<?, ?>) {
			SequenceMap<Object, Object> seq = (SequenceMap<Object, Object>) map;
			int length = seq.size();
			for (int i = 0; i < length; i++) {
				Object key = seq.getKeyByIndex(i);
				Object value = seq.getValueByIndex(i);
				_finalize(key);
				_finalize(value);
			}
		} else {
			Set<?> entrySet = map.entrySet();
			Iterator<?> iterator = entrySet.iterator();
			Entry<?, ?> entry = null;
			Object key = null;
			Object value = null;
			while (iterator.hasNext()) {
				entry = (Entry<?, ?>) iterator.next();
				key = entry.getKey();
				value = entry.getValue();
				_finalize(key);
				_finalize(value);
			}
		}
		map.clear();
	}

	/**
	 * Elements are finalized before clear. An unmodifiable list throws
	 * UnsupportedOperationException only after its elements were already finalized.
	 */
	public static final void finalizeList(List<?> list) {
		if (list == null)
			return;
		Iterator<?> iterator = list.iterator();
		Object obj = null;
		while (iterator.hasNext()) {
			obj = iterator.next();
			_finalize(obj);
			obj = null;
		}
		list.clear();
	}

	/**
	 * Same as finalizeList, except that each element goes through _destroy.
	 */
	public static final void destroyList(List<?> list) {
		if (list == null)
			return;
		Iterator<?> iterator = list.iterator();
		Object obj = null;
		while (iterator.hasNext()) {
			obj = iterator.next();
			_destroy(obj);
			obj = null;
		}
		list.clear();
	}

	public static final void destroyArray(Object array) {
		final int length = Array.getLength(array);
		for (int i = 0; i < length; i++) {
			Object obj = Array.get(array, i);
			_destroy(obj);
		}
	}

	public static final void destroy(Destroyable[] obj) {
		if (obj == null)
			return;
		final int length = obj.length;
		for (int i = 0; i < length; i++)
			destroy(obj[i]);
	}

	public static final void destroy(Destroyable obj) {
		if (obj == null)
			return;
		try {
			obj.destroy();
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw, "destroyable.instance.destroy.error");
		}
	}

	public static final void close(Closeable obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw, "closeable.instance.close.error");
		}
	}

	public static final void close(ZipFile obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw, "zipfile.instance.close.error");
		}
	}

	/**
	 * A Process is ended with destroy, since it has no close.
	 */
	public static final void close(Process obj) {
		if (obj == null)
			return;
		try {
			obj.destroy();
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw, "closeable.instance.close.error");
		}
	}

	public static final void close(ServerSocket obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Throwable e) {
			ExceptionGW.ignore(e, "socket.instance.close.error");
		}
	}

	/**
	 * An already closed socket is left as is. Input and output are shut down in separate try
	 * blocks before close, so one failure does not skip the next step.
	 */
	public static final void close(Socket socket) {
		if (socket == null)
			return;
		if (socket.isClosed())
			return;
		try {
			socket.shutdownInput();
		} catch (Throwable e) {
			ExceptionGW.ignore(e, "socket.instance.close.error");
		}
		try {
			socket.shutdownOutput();
		} catch (Throwable e) {
			ExceptionGW.ignore(e, "socket.instance.close.error");
		}
		try {
			socket.close();
		} catch (Throwable e) {
			ExceptionGW.ignore(e, "socket.instance.close.error");
		}
	}

	public static final void close(Connection obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Exception e) {
			ExceptionGW.ignore(e, "connection.instance.close.error");
		}
	}

	public static final void close(Statement obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Exception e) {
			ExceptionGW.ignore(e, "statement.instance.close.error");
		}
	}

	public static final void close(ResultSet obj) {
		if (obj == null)
			return;
		try {
			obj.close();
		} catch (Exception e) {
			ExceptionGW.ignore(e, "resultset.instance.close.error");
		}
	}

	interface DestroyControl {
		void destroy(Object instance);
	}

	/**
	 * Calls each found method on the instance with no arguments, ignoring any Throwable so the
	 * later methods still run.
	 */
	static final class ListBaseDestroyControl implements DestroyControl {
		final Method[] methodArray;

		ListBaseDestroyControl(ArrayList<Method> list) {
			methodArray = list.toArray(new Method[list.size()]);
		}

		@Override
		public final void destroy(Object instance) {
			Method[] methods = methodArray;
			int length = methods.length;
			for (int i = 0; i < length; i++)
				try {
					methods[i].invoke(instance, Constant.NULL_ARGS);
				} catch (Throwable thw) {
				}
		}
	}

	/**
	 * Searched in insertion order, with the built-in close finder from the static block first.
	 */
	private static final List<FinalizeMethodFinder> finalizeMethodFinder = new java.util.ArrayList<FinalizeMethodFinder>();
	private static final DestroyControl NULL_CONTROL = new DestroyControl() {
		public void destroy(Object instance) {
		}
	};
	/**
	 * Per-class cache of controls, also used as the lock for getDestroyMethod.
	 */
	private static final HashMap<Class, DestroyControl> methodContainer = new HashMap<Class, DestroyControl>();

	static {
		// Default finder. getMethod also finds inherited public methods, so a public non-static
		// no-arg close from a superclass counts. A class without close adds nothing.
		finalizeMethodFinder.add(new FinalizeMethodFinder() {
			public final void lookup(Class clazz, List<Method> list) {
				try {
					Method method = clazz.getMethod("close", Constant.NULL_CLASS);
					int modifier = method.getModifiers();
					if ((Modifier.isPublic(modifier)) && (!Modifier.isStatic(modifier)))
						list.add(method);
				} catch (NoSuchMethodException ignore) {
					return;
				} catch (Throwable thw) {
				}
			}
		});
	}

	private static final boolean INNER_DEBUG = false;
}
