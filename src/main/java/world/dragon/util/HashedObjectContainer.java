/*
 * Lazily creates and caches one value per key. getInstance returns the cached value or calls the
 * subclass's make, then stores the result. Keys whose make failed or returned null are remembered
 * in invalid, so make is not retried for them. nullable decides whether such keys later yield null
 * or rethrow the stored exception. A null key returns the default instance, built once through
 * makeDefaultInstance.
 */
package world.dragon.util;

import java.util.List;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;

@SuppressWarnings("rawtypes")
public abstract class HashedObjectContainer<K, V> {
	/**
	 * instance cache
	 */
	private final ArrayMap<K, V> map = new ArrayMap<>();
	/**
	 * Holds the failure reason per key. regist and remove leave it untouched, so a key stays
	 * invalid even after a value is registered under it.
	 */
	private final ArrayMap<K, RuntimeException> invalid = new ArrayMap<K, RuntimeException>();
	V defaultInstance = null;
	private final boolean nullable;

	protected HashedObjectContainer() {
		this(true);
	}

	protected HashedObjectContainer(boolean flag) {
		this.nullable = flag;
	}

	public final V getDefaultInstance() {
		if (defaultInstance == null) {
			defaultInstance = makeDefaultInstance();
		}
		if (defaultInstance == null) {
			CommonLogGW.error("DEBUG", new RuntimeException(ResourceContext.getBundledMessage("lookup.key.is.null.but.default.did.not.assign")));
			ExceptionGW.filterMessage(ResourceContext.getBundledMessage("lookup.key.is.null.but.default.did.not.assign"));
			return null;
		} else {
			return defaultInstance;
		}
	}

	public final void setDefaultInstance(V defaultInstance) {
		this.defaultInstance = defaultInstance;
	}

	protected final List<K> getKeyList() {
		return map.getKeyList();
	}

	public final boolean remove(K key) {
		boolean flag = remove0(key);
		remove1(key);
		return flag;
	}

	protected final boolean remove0(K key) {
		synchronized (this) {
			V value = this.map.remove(key);
			if (value == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	protected void remove1(K key) {
	}

	/**
	 * With nullable false, an invalid key throws from getInstance, and that exception is turned
	 * into false here.
	 */
	public final boolean isValideKey(K key) {
		try {
			V value = this.getInstance(key);
			return value != null;
		} catch (RuntimeException re) {
			return false;
		}
	}

	/**
	 * Calls getInstance first so the key has been tried. With nullable false, that call throws for
	 * an invalid key instead of returning the reason.
	 */
	public final RuntimeException getInvalidReason(K key) {
		this.getInstance(key);
		RuntimeException re = invalid.get(key);
		if (re == null) {
			return null;
		}
		return re;
	}

	/**
	 * With force false, an existing value is kept and false is returned; force true overwrites it.
	 */
	public final boolean regist(K key, V value, boolean force) {
		synchronized (this) {
			if (force || !map.containsKey(key)) {
				map.put(key, value);
				return true;
			} else {
				return false;
			}
		}
	}

	final public void iterate(List<V> list) {
		synchronized (this) {
			int length = this.map.size();
			for (int i = 0; i < length; i++) {
				V value = map.getValueByIndex(i);
				list.add(value);
			}
		}
	}

	public V getInstance(K key) {
		if (key == null) {
			return this.getDefaultInstance();
		}
		return lookup(key);
	}

	protected final V get(K key) {
		return this.map.get(key);
	}

	/**
	 * The whole lookup runs under the lock on this, so make runs once per key and creation is
	 * serialized across all keys.
	 */
	private final V lookup(K key) {
		V instance = null;
		synchronized (this) {
			// firstly get instance from cache
			instance = get(key);
			if (instance != null)
				return instance;
			// instance is null, check the invalid cache
			RuntimeException re = invalid.get(key);
			if (re != null) {
				if (nullable) {
					return null;
				}
				throw re;
			}
			// second create instance
			try {
				instance = make(key);
				// third cache instance
				if (instance != null) {
					this.map.put(key, instance);
				} else {
					// Later lookups for this key return null, or throw this exception when
					// nullable is false.
					this.invalid.put(key, new RuntimeException("instance is null"));
				}
				// forth return instance
			} catch (Throwable thw) {
				RuntimeException error = new RuntimeException("instance create error", thw);
				invalid.put(key, error);
				if (!nullable) {
					throw error;
				}
			}
			return instance;
		}
	}

	/**
	 * Creates the instance for a key that is not cached yet.
	 * @param key
	 *				lookup key
	 * @return V created instance, or null if none
	 * @throws Throwable
	 *				if creation fails
	 */
	protected abstract V make(K key) throws Throwable;

	public final void clearInstance() {
		ObjectFinalizer.finalizeMap(this.map);
		ObjectFinalizer.finalizeMap(invalid);
	}

	protected V makeDefaultInstance() {
		return null;
	}

}
