/*
 * Fans attribute events out to a list of listeners. Registration ignores duplicates by equals, and
 * both list edits lock this object.
 */
package world.dragon.util;

import java.util.ArrayList;
import java.util.List;

public final class AttributeInstanceEventDelegator implements AttributeInstanceEventListener {

	final List<AttributeInstanceEventListener>	listeners;
	final AttributeInstance model;

	public AttributeInstanceEventDelegator(AttributeInstance model) {
		this.model = model;
		this.listeners = new ArrayList<AttributeInstanceEventListener>();
	}

	public final synchronized void registEventListener(AttributeInstanceEventListener listener) {
		if (listeners.contains(listener)) return;
		listeners.add(listener);
	}

	public final synchronized void removeEventListener(AttributeInstanceEventListener listener) {
		listeners.remove(listener);
	}

	public void valueChanged(String key, int type, Object targetValue, Object targetOption,
			Object addValue, Object addOption) {
		AttributeInstanceEventListener listener;
		List<AttributeInstanceEventListener> list;
		synchronized (this) {
			// Dispatch works on a copy taken under the lock and calls listeners unlocked, so a
			// listener may register or remove others mid-event; an exception from one listener
			// stops the rest.
			list = new ArrayList<AttributeInstanceEventListener>(this.listeners);
		}
		int length = list.size();

		for (int i = 0; i < length; i++) {
			listener = list.get(i);
			listener.valueChanged(key, type, targetValue, targetOption, addValue, addOption);
		}
	}
}
