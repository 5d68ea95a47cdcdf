/*
 * Adds listener notification and bulk loading to the attribute store. Construction fills the map
 * from an optional selector first and then from another model, so the other model's values win on
 * shared keys. Events reach listeners only once one is registered, which lazily creates the
 * delegator.
 */
package world.dragon.util;

import java.util.Collections;
import java.util.Map;

public abstract class AttrBaseModel extends AttrBaseImpl implements AttributeInstance {

	private static final long	serialVersionUID	= -7700918912098379018L;

	private transient AttributeInstanceEventDelegator	eventDelegator = null;
	private transient Map<String, Object> exportMap= null;

	protected AttrBaseModel() {
		this(null, true, null);
	}

	protected AttrBaseModel(AttrBaseModel other) {
		this(other, true, null);
	}

	protected AttrBaseModel(AttrBaseModel other, boolean share) {
		this(other, share, null);
	}

	protected AttrBaseModel(ISelector selector) {
		this(null, true, selector);
	}

	private AttrBaseModel(AttrBaseModel other, boolean share, ISelector selector) {
		super();
		if (selector != null) {
			load(selector);
		}
		loadFromOther(other, share);
	}

	public final synchronized void registEventListener(AttributeInstanceEventListener listener) {
		if (eventDelegator == null) {
			eventDelegator = new AttributeInstanceEventDelegator(this);
		}
		eventDelegator.registEventListener(listener);
	}

	public final synchronized void removeEventListener(AttributeInstanceEventListener listener) {
		if (eventDelegator == null) return;
		eventDelegator.removeEventListener(listener);
	}

	@SuppressWarnings("unused")
	public final void load(ISelector selector) {
		// Copies only names accepted by isValidAttrName, which rejects all of them by default.
		// Values go through setAttribute, so a null selector value removes that key.
		String[] names = selector.getParameterList();
		Object value;
		int length = selector.getParameterLength();

		for (int i = 0; i < length; i++) {

			String name = names[i];

			if (isValidAttrName(name)) {
				value = selector.getObject(name);
				setAttribute(names[i], value);
			}
		}
	}

	protected boolean isValidAttrName(String name) {
		return false;
	}

	/* 객체의 특성값으로 이루어진 MapSelector 를 호출합니다. */
	public final ISelector getSelector() {
		return MapDelegateSelector.getInstance(this.getAttr());
	}
	
	public final Map<String, Object> getExportMap() {
		// The unmodifiable view wraps the live map, so it shows later changes but refuses writes.
		if (exportMap == null) {
			exportMap = Collections.unmodifiableMap(getAttr());
		}
		return exportMap;
	}

	public final ArrayMap<String, Object> getAttributeMap() {
		return this.getAttr();
	}

	@Override
	protected void fireAttributeChange(String key, Object oldValue, Object newValue) {
		// Every change, removals included, is sent as NORMAL_ATTRIBUTE_CHANGE, with the new value
		// as targetValue and the old value as addValue.
		if (this.eventDelegator != null) {
			eventDelegator.valueChanged(key, AttributeInstanceEventListener.NORMAL_ATTRIBUTE_CHANGE, newValue, null, oldValue, null);
		}
	}
}
