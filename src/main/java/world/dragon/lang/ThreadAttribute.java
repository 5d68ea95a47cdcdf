/*
 * Stores per-thread values under registered string keys, indexed by thread id, so values can be
 * read, dumped or cleared for other threads as well as the current one. Each key owns a CacheEntry
 * holding a thread-id-to-value map. The static block registers four built-in keys, and every
 * lookup goes through getEntry, which throws for a key that was never registered. Convenience
 * methods add defaults and type conversion through Utilities.convert, and wrap the built-in keys
 * for error stacks, locale, charset and the async-daemon flag. Values stay until they are removed.
 */
package world.dragon.lang;

import java.util.List;
import java.util.Map;

import world.dragon.util.ArrayMap;
import world.dragon.util.TypeConvertUtil;
import world.dragon.util.Utilities;

public final class ThreadAttribute {
  /**
   * Keys are prefixed with this class's name, for example
   * "world.dragon.lang.ThreadAttribute.locale", so they do not collide with other registered keys.
   */
  private static final String KEY_ERROR_STACK = ThreadAttribute.class.getName().concat(
      ".errstack");
  private static final String KEY_LOCALE = ThreadAttribute.class.getName().concat(
      ".locale");
  private static final String KEY_CHARSET = ThreadAttribute.class.getName().concat(
      ".charset");
  private static final String KEY_ASYNC_DEAMON = ThreadAttribute.class.getName().concat(
      ".deamon");

  /**
   * Maps each registered key to its CacheEntry. By textual order it is initialized before the
   * static block below uses it.
   */
  private static final ArrayMap<String, CacheEntry> infos = new ArrayMap();
  static {
    regist(KEY_ERROR_STACK, "thread.attribute.index.error.stack");
    regist(KEY_LOCALE, "thread.attribute.index.locale");
    regist(KEY_CHARSET, "thread.attribute.index.charset");
    regist(KEY_ASYNC_DEAMON, "thread.attribute.index.async.deamon");
  }

  private static final class CacheEntry {
    /**
     * Maps thread ids to values for this key only.
     */
    final ArrayMap<Long, Object> map = new ArrayMap<Long, Object>();
    final String key;
    final String desc;

    public CacheEntry(String key, String desc) {
      this.key = key;
      this.desc = desc;
    }

    public final String getKey() {
      return key;
    }

    public final String getDesc() {
      return desc;
    }

    final Object setAttribute(Object value) {
      return setAttribute(new Long(Thread.currentThread().getId()), value);
    }

    final Object setAttribute(Long id, Object value) {
      return map.put(id, value);
    }

    final Object getAttribute() {
      return getAttribute(new Long(Thread.currentThread().getId()));
    }

    final Object getAttribute(Long id) {
      return map.get(id);
    }

    final Object removeAttribute() {
      return removeAttribute(new Long(Thread.currentThread().getId()));
    }

    final Object removeAttribute(Long id) {
      return map.remove(id);
    }

    /**
     * Copies the value for id into copy under this entry's key, removing it first when remove is
     * true; a missing or null value adds nothing.
     */
    final void dumpMap(Long id, Map<String, Object> copy, boolean remove) {
      Object value = remove ? map.remove(id) : map.get(id);
      if (value == null) {
        return;
      }
      copy.put(key, value);
    }

    final Long[] getThreadIds() {
      return map.getKeyList().toArray(new Long[map.size()]);
    }
  }

  /**
   * Registering an existing key replaces its entry, dropping every value stored under it, and
   * prints a localized notice to standard error.
   */
  public static final void regist(String key, String desc) {
    CacheEntry old = infos.put(key, new CacheEntry(key, desc));
    if (old != null) {
      System.err.println(ResourceContext.getBundledMessage(
          "thread.attribute.entry.changed", key, desc, old.getKey(), old.getDesc()));
    }
  }

  /**
   * Adds the ids key by key, so a thread holding values under several keys appears several times
   * in list.
   */
  public static final void dumpManageIds(List<Long> list) {
    for (int i = 0, length = infos.size(); i < length; i++) {
      ThreadAttribute.CacheEntry entry = infos.getValueByIndex(i);
      list.addAll(entry.map.getKeyList());
    }
  }

  public static final void dumpThreadAttribute(Long threadId, Map<String, Object> map,
      boolean remove) {
    for (int i = 0, length = infos.size(); i < length; i++) {
      ThreadAttribute.CacheEntry entry = infos.getValueByIndex(i);
      entry.dumpMap(threadId, map, remove);
    }
  }

  /**
   * Clears each given thread id from every registered key.
   */
  public static final void removeThreadInfo(List<Long> manageIds) {
    for (int i = 0, length = infos.size(); i < length; i++) {
      ThreadAttribute.CacheEntry entry = infos.getValueByIndex(i);
      for (Long id : manageIds) {
        entry.removeAttribute(id);
      }
    }
  }

  public static final <T> T getTypedAttribute(String key, Object defaultValue,
      Class<T> clazz) {
    return Utilities.convert(getAttribute(key, defaultValue), clazz);
  }

  /**
   * A stored null and an absent value both yield defaultValue.
   */
  public static final Object getAttribute(String key, Object defaultValue) {
    final Object obj = getEntry(key).getAttribute();
    return (obj == null) ? defaultValue : obj;
  }

  public static final <T> T getTypedAttribute(long id, String key, Object defaultValue,
      Class<T> clazz) {
    return Utilities.convert(getAttribute(id, key, defaultValue), clazz);
  }

  public static final Object getAttribute(long id, String key, Object defaultValue) {
    final Object obj = getEntry(key).getAttribute(Long.valueOf(id));
    return (obj == null) ? defaultValue : obj;
  }

  public static final <T> T removeAttribute(String key, Class<T> clazz) {
    return Utilities.convert(removeAttribute(key), clazz);
  }

  public static final Object removeAttribute(long id, String key) {
    return getEntry(key).removeAttribute(Long.valueOf(id));
  }

  public static final Object removeAttribute(String key) {
    return getEntry(key).removeAttribute();
  }

  public static final Object setAttribute(String key, Object value) {
    return getEntry(key).setAttribute(value);
  }

  public static final Long[] getAttributeThread(String key) {
    return getEntry(key).getThreadIds();
  }

  /**
   * Keys must be registered with regist first; an unknown key raises a RuntimeException whose
   * message is "unregist.thread.attribute.key:" followed by the key.
   */
  static final CacheEntry getEntry(String key) {
    final CacheEntry entry = infos.get(key);
    if (entry == null) {
      throw new RuntimeException("unregist.thread.attribute.key:" + key);
    }
    return entry;
  }

  public static final Object getAttribute(String key) {
    return getAttribute(key, null);
  }

  public static final <T> T getTypedAttribute(String key, Class<T> clazz) {
    return getTypedAttribute(key, null, clazz);
  }

  /**
   * A missing value gives false; otherwise TypeConvertUtil.getBoolean decides.
   */
  public static final boolean getBooleanAttribute(String key) {
    Object obj = getAttribute(key);
    return obj == null ? false : TypeConvertUtil.getBoolean(obj);
  }

  /**
   * The first error on a thread creates the chain holding it and returns 0; later errors are added
   * to that chain, and the result of addStack is returned.
   */
  public static final int pushError(Throwable thw) {
    ThreadStackChain stacks = getTypedAttribute(KEY_ERROR_STACK,
        ThreadStackChain.class);
    if (stacks == null) {
      setAttribute(KEY_ERROR_STACK, new ThreadStackChain(thw));
      return 0;
    } else {
      return stacks.addStack(thw);
    }
  }

  /**
   * Returns the chain without removing it; clearError is what removes it.
   */
  public static final ThreadStackChain popupError() {
    return getTypedAttribute(KEY_ERROR_STACK, ThreadStackChain.class);
  }

  public static final ThreadStackChain clearError() {
    return (ThreadStackChain) removeAttribute(KEY_ERROR_STACK);
  }

  public static final String getCharset() {
    return getTypedAttribute(KEY_CHARSET, Constant.FILE_ENCODING, String.class);
  }

  public static final void setCharset(String charset) {
    setAttribute(KEY_CHARSET, charset);
  }

  /**
   * Falls back to Constant.LOCALE when unset; ResourceContext.getBundledMessage uses this value to
   * pick the locale entry.
   */
  public static final String getLocale() {
    return getTypedAttribute(KEY_LOCALE, Constant.LOCALE, String.class);
  }

  public static final void setLocale(String locale) {
    setAttribute(KEY_LOCALE, locale);
  }

  /**
   * Defaults to false. setAsyncDeamon only ever stores true, so only removing the key turns the
   * flag off again.
   */
  public static final boolean isAsyncDeamon() {
    return getTypedAttribute(KEY_ASYNC_DEAMON, Boolean.FALSE, Boolean.class).booleanValue();
  }

  public static final void setAsyncDeamon() {
    setAttribute(KEY_ASYNC_DEAMON, true);
  }
}
