/*
 * Keeps an insertion-ordered map as two parallel lists, where the key at index i belongs to the
 * value at index i, so lookups are linear indexOf scans. Any change in length must hit both lists
 * at the same index. Most methods synchronize on the map, and mutators end by calling
 * fireChangeEntries, which drops the cached description and notifies an optional Listener. The
 * Listener can also intercept get, put and remove, reaching the real storage through _get, _put
 * and _remove. The key, value and entry views, the read-only lists and the GhostMap facade all
 * read the live lists.
 */
package world.dragon.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import world.dragon.lang.Destroyable;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.PermanentInstance;
import world.dragon.lang.ResourceContext;

public final class ArrayMap<K, V>
    implements SequenceMap<K, V>, java.io.Serializable, Destroyable, Descriptable {
    private static final long serialVersionUID = 1106272962158917849L;

    /**
     * Hook for intercepting map access: the default methods go straight to _get, _put and _remove,
     * so an override that does not call them (or super) leaves the map unchanged.
     */
    public abstract static class Listener<K, V> {
        protected V get(ArrayMap < K, V > map, Object key) {
            return map._get(key);
        }

        protected V put(ArrayMap < K, V > map, K key, V value) {
            return map._put(key, value);
        }

        protected V remove(ArrayMap < K, V > map, Object key) {
            return map._remove(key);
        }

        /**
         * Runs after mutations, from a finally block in most of them, so it also fires when the
         * change threw or found nothing to change.
         */
        protected void changeEntries() {
        }
    }

    @SuppressWarnings({"rawtypes"})
    public static final ArrayMap getInstance() {
        return new ArrayMap();
    }

    /**
     * Invariant: keyList and valueList have equal length and matching order; size() checks this on
     * every call.
     */
    private final AsyncList<K> keyList;
    private final AsyncList<V> valueList;
    /**
     * Read-only wrappers over the live lists, so callers see later changes. They are transient and
     * rebuilt by initializeExportKey in the constructor and in readObject.
     */
    transient List<K> exportKeyList;
    transient List<V> exportValueList;
    /**
     * Views are created lazily on first request and cached; being transient they are null after
     * deserialization and recreated on demand.
     */
    transient EntrySet entrySet = null;
    transient KeySet keySet = null;
    transient ValueSet valueSet = null;
    /**
     * Transient, so a deserialized map has no listener until setListener is called again.
     */
    transient Listener<K, V> listener = null;

    final public
    Listener<K, V> getListener() {
        return listener;
    }

    final public
    void setListener(Listener<K, V> listener) {
        this.listener = listener;
    }

    public ArrayMap() {
        keyList = new AsyncList<K>();
        valueList = new AsyncList<V>();
        initializeExportKey();
    }

    /**
     * Entries are copied through put, but the listener is still null at this point, so each one
     * goes straight to _put.
     */
    public ArrayMap(Map<K, V> map) {
        this();
        putAll(map);
    }

    public ArrayMap(Listener<K, V> listener) {
        this();
        setListener(listener);
    }

    private final void initializeExportKey() {
        exportKeyList = Collections.unmodifiableList(keyList);
        exportValueList = Collections.unmodifiableList(valueList);
    }

    /**
     * One-way key containment only: true when every key of other is present here, ignoring values
     * and extra local keys. Example: this {a,b}, other {a} gives true; swapped, it gives false. An
     * empty other gives true.
     */
    final public
    boolean compareTo(SequenceMap<K, V> other) {
        int length = other.size();

        for (int i = 0; i < length; i++) {
            K key = other.getKeyByIndex(i);

            if (this.containsKey(key) == false) {
                return false;
            }
        }

        return true;
    }

    /**
     * Throws when the two lists differ in length, for instance between setKeyList and the matching
     * setValueList call.
     */
    public final synchronized int size() {
        int keySize = keyList.size(), valueSize = valueList.size();

        if (keySize == valueSize) {
            return keySize;
        } else {
            throw new RuntimeException("key.value.array.length.different:" +
                                       String.valueOf(keySize) + "/" +
                                       String.valueOf(valueSize));
        }
    }

    /**
     * Cached rendering of the map; fireChangeEntries resets it to null so the next getDescription
     * rebuilds it.
     */
    private String desc = null;

    private final void fireChangeEntries() {
        this.desc = null;

        if (this.listener == null) {
            return;
        }

        this.listener.changeEntries();
    }

    /**
     * Renders through Descripter.MAP into a pooled buffer from ResourceContext, which the finally
     * block returns. On any failure it returns the identity string from Object.toString and caches
     * nothing.
     */
    public final String getDescription() {
        if (desc == null) {
            StringBuffer buffer = null;
            try {
                buffer = ResourceContext.getAppendable();
                this.descript(buffer, 0);
                desc = buffer.toString();
            } catch (Throwable th) {
                return super.toString();
            } finally {
                ResourceContext.recycleAppendable(buffer);
            }
        }

        return desc;
    }

    public final void descript(StringBuffer buffer, int depth) {
        Descripter.MAP.descriptInstance(buffer, depth, this);
    }

    final public String toString() {
        return this.getDescription();
    }

    final public synchronized void clear() {
        try {
            this.keyList.clear();
            this.valueList.clear();
        } finally {
            this.fireChangeEntries();
        }
    }

    /**
     * Routes through the listener when one is set; otherwise reads directly. Both paths yield null
     * for a missing key, which looks the same as a key stored with a null value.
     */
    public synchronized V get(Object key) {
        return (listener == null) ? _get(key) : listener.get(this, key);
    }

    /**
     * Unchecked cast; a key of the wrong type simply fails the indexOf match and yields null.
     */
    public final synchronized V _get(Object key) {
        return getValue((K) key);
    }

    /**
     * The finally block notifies even when the listener's put throws.
     */
    public synchronized V put(K key, V value) {
        try {
            return (listener == null) ? _put(key, value) : listener.put(this, key, value);
        } finally {
            fireChangeEntries();
        }
    }

    final public synchronized V _put(K key, V value) {
        try {
            // An existing key keeps its position and gets the new value; a new key is appended.
            // Example: {a:1,b:2}, put(a,9) sets index 0 and returns 1; put(c,3) appends at index 2
            // and returns null.
            int idx = keyList.indexOf(key);

            if (idx < 0) {
                int index = this.size();

                keyList.add(index, key);
                valueList.add(index, value);

                return null;
            } else {
                return valueList.set(idx, value);
            }
        } finally {
            fireChangeEntries();
        }
    }

    public synchronized V remove(Object key) {
        try {
            return (listener == null) ? _remove(key) : listener.remove(this, key);
        } finally {
            fireChangeEntries();
        }
    }

    public synchronized V _remove(Object key) {
        return this.removeByKey((K) key);
    }

    /**
     * Each entry goes through put in the source map's iteration order, so a listener sees every
     * entry and new keys are appended in that order.
     */
    final public synchronized void putAll(Map<? extends K, ? extends V> m) {
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            put((K) e.getKey(), (V) e.getValue());
        }
    }

    /**
     * Removes the key and value at the same index; returns null both when the key is absent and
     * when its value was null.
     */
    final public synchronized V removeByKey(K key) {
        try {
            int idx = keyList.indexOf(key);

            if (idx < 0) {
                return null;
            }

            keyList.remove(idx);

            V value = valueList.remove(idx);
            return value;
        } finally {
            fireChangeEntries();
        }
    }

    /**
     * Copies entries in the source's index order through put, so keys already present keep their
     * position and only their value is replaced.
     */
    final public synchronized void load(SequenceMap < K, V > seq) {
        int length = seq.size();

        for (int i = 0; i < length; i++) {
            K key = seq.getKeyByIndex(i);
            V value = seq.getValueByIndex(i);
            this.put(key, value);
        }
    }

    final public boolean isEmpty() {
        return (this.size() == 0);
    }

    /**
     * Goes through getKeyIndex, so the match is equals-based and stops at the first hit.
     */
    final public boolean containsKey(Object key) {
        return getKeyIndex((K) key) >= 0;
    }

    final public boolean containsValue(Object value) {
        return this.valueList.indexOf(value) >= 0;
    }

    /**
     * Returns the unmodifiable live view, not a snapshot.
     */
    final public List<K> getKeyList() {
        return exportKeyList;
    }

    final public List<V> getValueList() {
        return exportValueList;
    }

    final public Set<Map.Entry<K, V>> entrySet() {
        if (this.entrySet == null) {
            this.entrySet = new EntrySet();
        }
        return entrySet;
    }

    final public Set<K> keySet() {
        if (this.keySet == null) {
            this.keySet = new KeySet();
        }
        return keySet;
    }

    /**
     * Each call creates a fresh index-based enumeration that rereads size() on every step, so it
     * reflects changes made while enumerating.
     */
    final public Enumeration<K> keyEnumeration() {
        return new KeyEnumeration();
    }

    private class KeyEnumeration implements Enumeration<K> {
        private int index = 0;

        public boolean hasMoreElements() {
            return this.index < size();
        }

        /**
         * Past the end getKeyByIndex returns null instead of throwing.
         */
        public K nextElement() {
            return getKeyByIndex(this.index++);
        }
    }

    final public Collection<V> values() {
        if (this.valueSet == null) {
            this.valueSet = new ValueSet();
        }
        return this.valueSet;
    }

    /**
     * A missing key gives index -1, which getValueByIndex turns into null.
     */
    final public synchronized V getValue(K key) {
        int idx = getKeyIndex(key);

        return getValueByIndex(idx);
    }

    /**
     * Reverse removal: drops the first entry whose value equals the argument and returns its key,
     * or null when none matches.
     */
    final public synchronized K removeByValue(V value) {
        try {
            int idx = valueList.indexOf(value);

            if (idx < 0) {
                return null;
            }

            valueList.remove(idx);

            K key = keyList.remove(idx);
            return key;
        } finally {
            fireChangeEntries();
        }
    }

    /**
     * Out-of-range indexes return null without notifying; only a real removal fires the change
     * event.
     */
    final public synchronized V removeByIndex(int index) {
        if (index < 0) {
            return null;
        }

        if (index < size()) {
            keyList.remove(index);

            V value = valueList.remove(index);
            fireChangeEntries();
            return value;
        } else {
            return null;
        }
    }

    /**
     * Both bounds must be non-negative and below size(), otherwise nothing is removed. The change
     * event still fires from the finally block either way.
     */
    final public synchronized void removeByRange(int start, int end) {
        try {
            if (start < 0 || end < 0) {
                return;
            }

            if (start < size() && end < size()) {
                valueList.removeRange(start, end);
                keyList.removeRange(start, end);
            } else {
                return;
            }
        } finally {
            fireChangeEntries();
        }
    }

    /**
     * Any index outside 0 to size-1 yields null rather than an exception.
     */
    final public synchronized V getValueByIndex(int idx) {
        if (idx < 0) {
            return null;
        }

        return (idx < valueList.size()) ? (V) valueList.get(idx) : null;
    }

    /**
     * Reverse lookup: key of the first entry whose value equals the argument, or null.
     */
    final public synchronized K getKey(V value) {
        int idx = getValueIndex(value);

        return getKeyByIndex(idx);
    }

    final public synchronized K getKeyByIndex(int idx) {
        if (idx < 0) {
            return null;
        }

        return (idx < keyList.size()) ? (K) keyList.get(idx) : null;
    }

    final public synchronized int getKeyIndex(K key) {
        return keyList.indexOf(key);
    }

    final public synchronized int getValueIndex(V value) {
        return valueList.indexOf(value);
    }

    /**
     * Removes any existing entry for the key through the listener-aware remove, then inserts at
     * the index, read against the shortened lists. An index out of range appends. Example:
     * {a,b,c}, put(a,x,2) leaves size 2, so a is appended giving b,c,a; put(c,x,0) gives c,a,b.
     * Returns the replaced value or null.
     */
    final synchronized public V put(K key, V value, int index) {
        try {
            V tmp = this.remove(key);

            int size = size();

            if (index < 0 || index >= size) {
                keyList.add(key);
                valueList.add(value);

                return tmp;
            }
            keyList.add(index, key);
            valueList.add(index, value);

            return tmp;
        } finally {
            fireChangeEntries();
        }
    }

    /**
     * A null key or value leaves that slot unchanged, so this cannot store null. The key is
     * written without a lookup, so the caller must ensure it is not held at another index, or
     * indexOf will find only the first.
     */
    final public synchronized void updateByIndex(int index, K key, V value) {
        try {
            int size = size();

            if (index < 0 || index >= size) {
                throw new RuntimeException("index.out.of.bound:" + String.valueOf(size) + "/" +
                                           String.valueOf(index));
            }

            if (key != null) {
                keyList.set(index, key);
            }

            if (value != null) {
                valueList.set(index, value);
            }
        } finally {
            fireChangeEntries();
        }
    }

    /**
     * Renames the key of the first entry holding the value; the finally block notifies even when
     * nothing matched.
     */
    final public synchronized boolean updateKeyByValue(K key, V value) {
        try {
            int index = getValueIndex(value);

            if (index < 0) {
                return false;
            }
            keyList.set(index, key);

            return true;
        } finally {
            fireChangeEntries();
        }
    }

    /**
     * Notifies only when the key was found and its value replaced.
     */
    final public synchronized boolean updateValueByKey(K key, V value) {
        int index = getKeyIndex(key);

        if (index < 0) {
            return false;
        }
        valueList.set(index, value);
        fireChangeEntries();

        return true;
    }

    /**
     * Both lists are moved with the same source and target index so pairs stay aligned; size()-1
     * is passed as the highest valid index.
     */
    final public synchronized boolean moveByAmount(K key, int amount) {
        try {
            int keyIndex = getKeyIndex(key);

            if (keyIndex < 0) {
                return false;
            }

            int targetIndex = ListUtilities.getTargetIndex(keyIndex, amount, size() - 1);

            ListUtilities.moveIndex(keyList, keyIndex, targetIndex);
            ListUtilities.moveIndex(valueList, keyIndex, targetIndex);

            return true;
        } finally {
            fireChangeEntries();
        }
    }

    /**
     * Both indexes must lie in 0 to size-1 or it throws; the finally block notifies even then.
     */
    final public synchronized boolean moveByIndex(int keyIndex, int targetIndex) {
        try {
            int size = this.size();

            if (keyIndex < 0 || keyIndex >= size || targetIndex < 0 || targetIndex >= size) {
                throw new RuntimeException("invalid.move.indexes:" + String.valueOf(size) + "/" +
                                           String.valueOf(keyIndex) + "/" +
                                           String.valueOf(targetIndex));
            }

            ListUtilities.moveIndex(keyList, keyIndex, targetIndex);
            ListUtilities.moveIndex(valueList, keyIndex, targetIndex);

            return true;
        } finally {
            fireChangeEntries();
        }
    }

    /**
     * Clears the values too, leaving the lists unequal so size() throws until setValueList
     * supplies an array of the same length. The two calls must happen in that order.
     */
    final public synchronized void setKeyList(K[] keys) {
        try {
            keyList.clear();

            keyList.addAll(keys);

            valueList.clear();
        } finally {
            fireChangeEntries();
        }
    }

    /**
     * Requires exactly one value per key already set; a length mismatch throws before anything is
     * cleared.
     */
    final public synchronized void setValueList(V[] values) {
        try {
            if (keyList.size() != values.length) {
                throw new RuntimeException("different key & value size:" + String.valueOf(keyList.size()) + "/" +
                                           String.valueOf(values.length));
            }

            valueList.clear();

            valueList.addAll(values);
        } finally {
            fireChangeEntries();
        }
    }

    private Iterator<Map.Entry<K, V>> newEntryIterator() {
        return new EntryIterator();
    }

    /**
     * Walks by index over the live lists and wraps each pair in a fresh immutable MapEntry;
     * removing through the iterator is refused.
     */
    private final class EntryIterator implements Iterator<Map.Entry<K, V>> {
        int index = 0;

        EntryIterator() {
        }

        public boolean hasNext() {
            return (this.index < ArrayMap.this.size());
        }

        public synchronized Map.Entry<K, V> next() {
            K key = keyList.get(index);
            V value = valueList.get(index);
            index++;

            return new MapEntry(key, value);
        }

        public synchronized void remove() {
            throw new RuntimeException("cannot call this method");
        }
    }

    /**
     * Set view backed directly by one of the two lists. size delegates to the map, contains uses
     * list equality, and remove(Object) and clear throw.
     */
    private abstract class ElmSet<OTHER> extends AbstractSet<OTHER> {
        final List<OTHER> list;

        protected ElmSet(List<OTHER> list) {
            this.list = list;
        }

        public Iterator<OTHER> iterator() {
            return new Iterator<OTHER>() {
                int index = 0;
                public boolean hasNext() { return index < list.size(); }
                public OTHER next() { return list.get(index++); }
                // Steps the index back before removing so the element that shifts into the vacated
                // slot is returned next. Example: after next() returned element 0, index is 1;
                // remove deletes index 0 and the next call reads the old element 1 at index 0.
                public void remove() { removeByIndex(--index); }
            };
        }

        final public boolean contains(Object o) {
            return list.contains(o);
        }

        final public int size() {
            return ArrayMap.this.size();
        }

        final public boolean remove(Object o) {
            throw new RuntimeException("cannot call this method");
        }

        final public void clear() {
            throw new RuntimeException("cannot call this method");
        }
    }

    private final class KeySet extends ElmSet<K> {
        KeySet() {
            super(keyList);
        }
    }

    private final class ValueSet extends ElmSet<V> {
        ValueSet() {
            super(valueList);
        }
    }

    /**
     * Entry view whose contains and remove go through the map's listener-aware get and remove.
     */
    private final class EntrySet extends AbstractSet<Map.Entry<K, V>> {
        public Iterator<Map.Entry<K, V>> iterator() {
            return newEntryIterator();
        }

        final public boolean contains(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }

            Map.Entry<K, V> e = (Map.Entry<K, V>) o;
            // An entry whose stored value is null is never reported as contained, because of the
            // null check.
            V candidate = get(e.getKey());
            return candidate != null && candidate.equals(e.getValue());
        }

        final public boolean remove(Object o) {
            if (!(o instanceof Map.Entry)) {
                return false;
            }

            // Reports true only when the removed value was non-null; a key stored with a null
            // value is still removed but yields false.
            return (ArrayMap.this.remove(((Map.Entry) o).getKey()) != null);
        }

        final public int size() {
            return ArrayMap.this.size();
        }

        final public void clear() {
            ArrayMap.this.clear();
        }
    }

    /**
     * Immutable key-value pair; the key must be non-null and setValue always throws.
     */
    public class MapEntry implements java.util.Map.Entry<K, V> {
        final K key;
        final V value;

        public MapEntry(K k, V v) {
            if (k == null) {
                throw new RuntimeException("key cannot be null!");
            }
            this.key = k;
            this.value = v;
        }

        public MapEntry(java.util.Map.Entry<K, V> entry) {
            this(entry.getKey(), entry.getValue());
        }

        public final K getKey() {
            return key;
        }

        public final V getValue() {
            return value;
        }

        public final V setValue(Object V) {
            throw new RuntimeException("not editable entry");
        }

        /**
         * Writes {key:value}, or the cached text when toString has already built it.
         */
        public void toString(Appendable append) throws java.io.IOException {
            if (this.desc != null) {
                append.append(this.desc);
                return;
            }

            append.append('{');
            append.append(key.toString());
            append.append(':');
            append.append(String.valueOf(value));
            append.append('}');
        }

        String desc = null;

        /**
         * Builds once and caches; if building fails, the same format is produced by plain
         * concatenation.
         */
        public String toString() {
            if (this.desc == null) {
                StringBuffer buffer = new StringBuffer();
                try {
                    this.toString(buffer);
                    this.desc = buffer.toString();
                } catch (Throwable thw) {
                    this.desc = "{" + key.toString() + ":" + String.valueOf(value) + "}";
                }
            }
            return desc;
        }
    }

    /**
     * Restores the non-transient lists by default, then rebuilds the read-only wrappers, which are
     * transient and would otherwise be null.
     */
    @SuppressWarnings({"unchecked", "unused"})
    private void readObject(java.io.ObjectInputStream s)
        throws java.io.IOException, ClassNotFoundException {
        s.defaultReadObject();
        this.initializeExportKey();
    }

    /**
     * Passes every key and value to ObjectFinalizer._finalize in index order, then clears the map,
     * which fires the change event.
     */
    synchronized public void destroy() {
        int length = this.size();
        for (int i = 0; i < length; i++) {
            K key = this.keyList.get(i);
            V value = this.valueList.get(i);
            ObjectFinalizer._finalize(key);
            ObjectFinalizer._finalize(value);
        }
        clear();
    }

    transient SequenceMap < K, V > ghostMap = null;

    /**
     * Created lazily and cached; the field is transient, so it is rebuilt after deserialization.
     */
    final public SequenceMap <K, V> getGhostMap() {
        if (this.ghostMap == null) {
            ghostMap = new GhostMap();
        }
        return ghostMap;
    }

    /**
     * Read-only facade: queries delegate to the live map, while mutators do nothing and return
     * null.
     */
    class GhostMap implements SequenceMap < K, V >, PermanentInstance {
        public int size() {
            return ArrayMap.this.size();
        }

        public boolean isEmpty() {
            return ArrayMap.this.isEmpty();
        }

        public boolean containsKey(Object key) {
            return ArrayMap.this.containsKey(key);
        }

        public boolean containsValue(Object value) {
            return ArrayMap.this.containsValue(value);
        }

        public V get(Object key) {
            return ArrayMap.this.get(key);
        }

        public V put(K key, V value) {
            return null;
        }

        public V remove(Object key) {
            return null;
        }

        public void putAll(Map<? extends K, ? extends V> t) {
        }

        public void clear() {
        }

        public Set<K> keySet() {
            return ArrayMap.this.keySet();
        }

        public Collection<V> values() {
            return ArrayMap.this.values();
        }

        public Set<Map.Entry<K, V>> entrySet() {
            return ArrayMap.this.entrySet();
        }

        public List<K> getKeyList() {
            return ArrayMap.this.getKeyList();
        }

        public List<V> getValueList() {
            return ArrayMap.this.getValueList();
        }

        public V removeByIndex(int index) {
            return null;
        }

        public void removeByRange(int start, int end) {
        }

        public V getValueByIndex(int idx) {
            return ArrayMap.this.getValueByIndex(idx);
        }

        public K getKeyByIndex(int idx) {
            return ArrayMap.this.getKeyByIndex(idx);
        }

        public boolean compareTo(SequenceMap<K, V> other) {
            return ArrayMap.this.compareTo(other);
        }

        public int getKeyIndex(K key) {
            return ArrayMap.this.getKeyIndex(key);
        }

        public int getValueIndex(V value) {
            return ArrayMap.this.getValueIndex(value);
        }
    }
}
