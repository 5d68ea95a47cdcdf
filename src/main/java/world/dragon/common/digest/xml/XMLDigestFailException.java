/*
 * Unchecked exception for XML encode and decode failures, tagged with one of four type codes and
 * able to carry a target body, extra values and, for decode chains, a list of collected failures.
 */
package world.dragon.common.digest.xml;

import java.util.ArrayList;

public final class XMLDigestFailException extends RuntimeException {

	private static final long serialVersionUID = 777120041383808119L;

	final int type;

	public static final int TYPE_DECODE_CHAIN_EXCEPTION = 1;

	public static final int TYPE_DECODE_TARGET_NOT_FOUND = 2;

	public static final int TYPE_DECODE_SINGLE_EXCEPTION = 3;
	
	public static final int TYPE_ENCODE_SINGLE_EXCEPTION = 4;

	ArrayList<Object[]> exceptions = null;

	Object[] values = null;

	public final int getType() {
		return this.type;
	}

	public XMLDigestFailException(int type) {
		super();
		this.type = type;
	}

	public XMLDigestFailException(int type, String message, Throwable cause) {
		super(message, cause);
		this.type = type;
	}

	public XMLDigestFailException(int type, String message) {
		super(message);
		this.type = type;
	}

	public XMLDigestFailException(int type, Throwable cause) {
		super(cause);
		this.type = type;
	}

	/**
	 * Only chain-type exceptions collect entries; each entry is a pair of the body text and its
	 * throwable, and the list is made on first use.
	 */
	public final void addExcepton(String body, Throwable thw) {
		if (this.type != TYPE_DECODE_CHAIN_EXCEPTION) {
			return;
		}
		if (this.exceptions == null) {
			this.exceptions = new ArrayList();
		}
		this.exceptions.add(new Object[] { body, thw });
	}

	String targetBody = null;

	public final String getTargetBody() {
		return this.targetBody;
	}

	public final XMLDigestFailException setTargetBody(String targetBody) {
		this.targetBody = targetBody;
		return this;
	}

	public final Object[] getValues() {
		return values;
	}

	public final void setValues(Object[] values) {
		this.values = values;
	}

	/**
	 * Always throws: an existing XMLDigestFailException is rethrown as is, keeping its own type,
	 * and any other throwable is wrapped with the given type and message.
	 */
	public static final void filter(int type, String message, Throwable thw)
			throws XMLDigestFailException {
		if (thw instanceof XMLDigestFailException) {
			throw (XMLDigestFailException) thw;
		} else {
			throw new XMLDigestFailException(type, message, thw);
		}
	}
}
