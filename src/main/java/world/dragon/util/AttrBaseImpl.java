/*
 * Keeps a map of named attributes for subclasses. It lets them filter values, supply lazy defaults
 * and react to changes through overridable hooks, and it writes the map to a stream in its own
 * format. setAttribute runs filterAttribute and then fireAttributeChange only when the stored
 * value actually changes. The map is transient, so Java serialization goes through
 * writeObject/readObject, which delegate to serialize/deserialize. After reading,
 * syncSerializeInfo runs.
 */
package world.dragon.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;

import world.dragon.io.SerializeCodecs;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.ResourceContext;

public abstract class AttrBaseImpl implements AttrBase, Serializable {

	private static final long	serialVersionUID	= 2115506922302439145L;

	/**
	 * Transient: Java serialization skips this map, and serialize/deserialize carry its entries
	 * instead. The loops below walk it by index with getKeyByIndex/getValueByIndex.
	 */
	private transient ArrayMap<String, Object>	attr	= null;

	protected AttrBaseImpl() {
		this.attr = new ArrayMap<String, Object>();
	}

	@SuppressWarnings("unused")
	public final void setAttribute(String key, Object value) {
		Object old = null;
		Object filteredValue = null;

		// A null value means removal. If the key was absent, nothing changes and no event fires.
		// Otherwise the filter still runs with null, but its result is only passed to the event
		// and is not stored.
		if (value == null) {
			old = attr.remove(key);
			if (old == null) return;
			filteredValue = this.filterAttribute(key, value);
		} else {
			old = attr.get(key);
			filteredValue = this.filterAttribute(key, value);
			// An equal filtered value is a no-op, so listeners only hear about real changes.
			if (old != null) {
				if (old.equals(filteredValue)) {
					return;
				}
			}
			attr.put(key, filteredValue);
		}
		fireAttributeChange(key, old, filteredValue);
	}

	/* 객체가 관리하는 특성값을 가져옵니다. */
	public final Object getAttribute(String key) {
		return getAttribute(key, null);
	}

	/* 객체가 관리하는 특성값을 가져옵니다. */
	public final Object getAttribute(String key, Object defaultValue) {
		Object value = attr.get(key);

		// The lazy default is consulted only when the caller gave no default. It is stored through
		// setAttribute, so the filter and change event run once and later reads hit the map. If
		// the caller passes "x" for a missing key, "x" is returned and nothing is stored.
		if (value == null && defaultValue == null) {
			Object elm = getDefaultAttribute(key);

			if (elm != null) {
				this.setAttribute(key, elm);
			}
			return elm;
		}
		return (value == null) ? defaultValue : value;
	}

	/* 객체가 관리하는 특성값을 가져오되, 지정한 형태로 변경하여 가져옵니다. */
	public final <T> T getTypedAttribute(String key, Class<T> type) {
		Object obj = getAttribute(key);

		if (obj == null) {
			return null;
		}
		return TypeConvertUtil.convert(obj, type, false);
	}

	public Object getDefaultAttribute(String key) {
		return null;
	}

	/* 문자열형 특성을 가져옵니다. */
	public final String getStringAttribute(String property) {
		return this.getTypedAttribute(property, String.class);
	}

	/* 숫자형 특성을 가져옵니다. */
	public final Number getNumericAttribute(String property) {
		return this.getTypedAttribute(property, Number.class);
	}

	/* 논리형 특성을 가져옵니다. */
	public boolean getBooleanAttribute(String property) {
		Boolean value = this.getTypedAttribute(property, Boolean.class);
		// A missing or unconvertible value reads as false.
		return value != null && value.booleanValue();
	}

	protected final String getAttributeDescription() {
		StringBuffer buffer = null;

		// The buffer is borrowed from ResourceContext and handed back in finally, even if building
		// the description throws.
		try {
			buffer = ResourceContext.getAppendable();
			generateAttributeDescription(buffer);

			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	protected final void generateAttributeDescription(StringBuffer buffer) {
		buffer.append(Descripter.makeDescription(attr));
	}

	protected final ArrayMap<String, Object> getAttr() {
		return attr;
	}

	/**
	 * Uses the public no-arg constructor reflectively. Any failure yields null, and loadFromOther
	 * then skips that entry.
	 */
	protected AttrBaseImpl newInstance() {
		try {
			return getClass().newInstance();
		} catch (Throwable ignore) {
		}
		return null;
	}

	protected final void loadFromOther(AttrBaseImpl other) {
		loadFromOther(other, true);
	}

	protected final void loadFromOther(AttrBaseImpl other, boolean share) {
		String key;
		Object value;
		AttrBaseImpl model;
		AttrBaseImpl attrModel;

		if (other == null) {
			return;
		}

		// Sharing copies references, so both objects hold the same value instances. Otherwise
		// nested AttrBaseImpl values are rebuilt recursively as fresh instances, while other
		// values are still shared by reference.
		if (share) {
			this.attr.putAll(other.attr);
		} else {
			ArrayMap<String, Object> source = other.attr;
			int length = source.size();

			for (int i = 0; i < length; i++) {
				key = source.getKeyByIndex(i);
				value = source.getValueByIndex(i);

				if (value instanceof AttrBaseImpl) {
					attrModel = (AttrBaseImpl) value;
					model = attrModel.newInstance();

					if (model != null) {
						model.loadFromOther(attrModel, false);
						this.attr.put(key, model);
					}
				} else {
					this.attr.put(key, value);
				}
			}
		}
	}

	protected Object filterAttribute(String key, Object value) {
		return value;
	}

	protected void fireAttributeChange(String key, Object oldValue, Object newValue) {
	}

	/* 다른 moldeld 인스턴스와 비교합니다 */
	protected final boolean compare(AttrBaseImpl other) {
		int length = attr.size();
		String key;
		Object obj;
		
		// Only non-Serializable values of this object are skipped. Keys present only in other are
		// never looked at.
		for (int i = 0; i < length; i++) {
			key = attr.getKeyByIndex(i);
			obj = attr.getValueByIndex(i);
			
			if (obj instanceof Serializable) {
				Object tmp = other.attr.get(key);
				
				if (!TypeConvertUtil.compareObject(obj, tmp)) {
					return false;
				}
			}
		}
		return true;
	}

	/* 인스턴스의 속성값을 문자열로 변경합니다. */
	public String toString() {
		return attr.toString();
	}

	protected boolean isSerializeAttribute(String name) {
		return true;
	}

	protected boolean isCompareableAttribute(String name) {
		return true;
	}

	public String getTargetClassName() {
		return null;
	}

	/* 현재 인스턴스를 Stream 형태로 직렬화 합니다. */
	public final void serialize(OutputStream out) throws IOException {
		StreamSerializer serializer = StreamSerializer.getSerializer();
		int length;
		String key;
		Object obj;
		List<String> list = null;

		// The first pass collects the keys that pass isSerializeAttribute and that the serializer
		// can encode. That lets the count be written before the entries: an integer count, then
		// for each entry a string key followed by the encoded value.
		try {
			list = ResourceContext.getList();
			length = attr.size();
			for (int i = 0; i < length; i++) {
				key = attr.getKeyByIndex(i);
				obj = attr.getValueByIndex(i);

				if (isSerializeAttribute(key)) {
					if (serializer.canEncode(obj)) {
						list.add(key);
					}
				}
			}
			length = list.size();
			SerializeCodecs.encodeInteger(length, out);
			for (int i = 0; i < length; i++) {
				key = list.get(i);
				obj = attr.getValue(key);
				SerializeCodecs.encodeString(key, out);
				serializer.encode(out, obj);
			}
		} finally {
			ResourceContext.recycleList(list);
		}
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		serialize(s);
	}

	/* Stream 으로부터 인스턴스를 역직렬화 합니다. */
	public final void deserialize(InputStream in) throws IOException {
		String key;
		Object value;

		// After Java deserialization the constructor has not run and the transient map is null, so
		// it is created here.
		if (attr == null) {
			attr = new ArrayMap<String, Object>();
		}

		StreamSerializer serializer = StreamSerializer.getSerializer();
		int length = SerializeCodecs.decodeInteger(in);

		// Reads the same layout serialize writes. Decoded entries are added to any existing ones,
		// and a repeated key overwrites the earlier value.
		for (int i = 0; i < length; i++) {
			key = SerializeCodecs.decodeString(in);
			value = serializer.decode(in);
			attr.put(key, value);
		}
		syncSerializeInfo();
	}

	/**
	 * defaultReadObject must come first, mirroring writeObject, so the stream stays aligned before
	 * the custom attribute block is read.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		deserialize(s);
	}

	/* 역직렬화 후 호출되어 정보를 동기화합니다. */
	protected void syncSerializeInfo() {
	}

	public int hashCode() {
		// equals looks only at this object's attributes, which the other may exceed, so no per-object hash agrees with it
		return AttrBaseImpl.class.getName().hashCode();
	}

	public boolean equals(Object obj) {
		if (super.equals(obj)) {
			return true;
		}

		if (obj instanceof AttrBaseImpl) {
			ArrayMap<String, Object> temp = ((AttrBaseImpl) obj).attr;
			int length = attr.size();
			String key;
			Object value, tmpValue;

			for (int i = 0; i < length; i++) {
				key = attr.getKeyByIndex(i);
				value = attr.getValueByIndex(i);

				// Only attributes this object marks comparable are checked. A missing or null
				// counterpart in obj counts as unequal.
				if (this.isCompareableAttribute(key)) {
					tmpValue = temp.get(key);
					if (tmpValue == null) {
						return false;
					}

					if (!tmpValue.equals(value)) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
}
