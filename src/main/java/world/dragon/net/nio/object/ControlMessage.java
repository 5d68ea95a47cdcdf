/*
 * Defines control messages as attribute sets. Each instance keeps a one-byte code under a private
 * key, and carries extra data such as a charset or request fields under the public keys. The PING,
 * PONG and DISCONNECT instances are built once and can be shared.
 */
package world.dragon.net.nio.object;

import world.dragon.util.AttrBaseImpl;

public final class ControlMessage extends AttrBaseImpl {
	private static final long serialVersionUID = 7802195900896311511L;

	public static final byte PING = 1;
	public static final ControlMessage MSG_PING = new ControlMessage(PING);

	public static final byte PONG = 2;
	public static final ControlMessage MSG_PONG = new ControlMessage(PONG);

	public static final byte DISCONNECT = 3;
	public static final ControlMessage MSG_DISCONNECT = new ControlMessage(DISCONNECT);

	public static final byte ASSIGN_CHARSET = 4;

	public static final byte REQUEST = 5;
	public static final byte RESPONSE = 6;

	private static final String KEY_CODE = "KEY_CODE";

	public static final String KEY_CHARSET = "KEY_CHARSET";

	public static final String KEY_REQUEST_ID = "KEY_REQUEST_ID";
	public static final String KEY_REQUEST_PROCESSOR = "KEY_REQUEST_PROCESSOR";
	public static final String KEY_REQUEST_MESSAGE = "KEY_REQUEST_MESSAGE";

	public ControlMessage() {
	}

	/**
	 * The code is stored as an attribute, so getCode reads it back through the numeric accessor.
	 */
	public ControlMessage(byte code) {
		setAttribute(KEY_CODE, code);
	}

	public final byte getCode() {
		return getNumericAttribute(KEY_CODE).byteValue();
	}
}
