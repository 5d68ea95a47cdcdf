/*
 * Declares a string-keyed attribute store that is also stream-serializable, with getters returning
 * raw, defaulted, string, numeric, boolean or class-typed values.
 */
package world.dragon.util;

import world.dragon.io.StreamSerializable;

public interface AttrBase extends StreamSerializable {
    public Object getDefaultAttribute(String key);

    public void   setAttribute(String key, Object value);

    public Object getAttribute(String key);

    public Object getAttribute(String key, Object _default);

    public String getStringAttribute(String key);

    public Number getNumericAttribute(String key);

    public boolean getBooleanAttribute(String key);

    public <T> T getTypedAttribute(String key, Class<T> format);
}
