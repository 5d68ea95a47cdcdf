/*
 * Lazy holder: getValue builds the value with make on first use and keeps it until reset clears
 * it. Both methods lock the instance.
 */
package world.dragon.lang;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AtomicReferenceAdapter<T> {
	final AtomicReference<T> desc = new AtomicReference<T>();

	public final synchronized T getValue() {
		while (desc.get() == null)
			desc.compareAndSet(null, make());
		return desc.get();
	}

	public final synchronized void reset() {
		while (desc.get() != null)
			desc.set(null);
	}

	protected abstract T make();

}
