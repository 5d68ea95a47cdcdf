/*
 * An immutable Map.Entry with a non-null key and a possibly null value; setValue always throws.
 * The first toString call renders {key:value} and caches the text in desc, which
 * toString(Appendable) then reuses. destroy hands both key and value to ObjectFinalizer.
 */
package world.dragon.util;

import java.io.IOException;
import java.util.Map;

import world.dragon.lang.Destroyable;
import world.dragon.lang.ObjectFinalizer;

/**
 * Map entry whose key and value are fixed after creation;
 * you must create new entry if you want to change value of object,
 * otherwise error will be thrown.
 * 
 */
public final class FixedMapEntry<K, V> implements Map.Entry<K, V>, Destroyable {
	final K key;
	final V value;

	public FixedMapEntry(K k, V v) {
		if (k == null) {
			throw new RuntimeException("key cannot be null!");
		}
		this.key = k;
		this.value = v;
	}

	public FixedMapEntry(Map.Entry<K, V> entry) {
		this(entry.getKey(), entry.getValue());
	}

	@Override
	public final K getKey() {
		return this.key;
	}

	@Override
	public final V getValue() {
		return this.value;
	}

	@Override
	public final V setValue(Object V) {
		throw new RuntimeException("not editable entry");
	}

	public void toString(Appendable append) throws IOException {
		if (desc != null) {
			append.append(desc);
			return;
		}
		append.append('{');
		append.append(key.toString());
		append.append(':');
		append.append(String.valueOf(value));
		append.append('}');
	}

	/**
	 * Stays null until toString runs. After that, both toString forms return this cached text,
	 * even if the key's or value's contents change later.
	 */
	String desc = null;

	@Override
	public String toString() {
		if (desc == null) {
			StringBuffer buffer = new StringBuffer();
			try {
				this.toString(buffer);
				desc = buffer.toString();
			} catch (Throwable thw) {
				desc = "{" + this.key.toString() + ":" + String.valueOf(this.value) + "}";
			}
		}
		return desc;
	}

	@Override
	public void destroy() {
		ObjectFinalizer._destroy(key);
		ObjectFinalizer._destroy(value);
	}
}
