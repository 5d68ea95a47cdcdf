/*
 * Represents null as an object. equals holds for null or this same instance, clone returns this,
 * and toString gives "null".
 */
package world.dragon.lang;

public final class NullClass {

	public Void nullField;

	NullClass() {
	}

	@Override
	protected final Object clone() {
		return this;
	}

	@Override
	public final boolean equals(Object object) {
		if (object == null)
			return true;
		if (object == this)
			return true;
		return false;
	}

	@Override
	public final String toString() {
		return "null";
	}

	public void nullMethod() {
	}
}
