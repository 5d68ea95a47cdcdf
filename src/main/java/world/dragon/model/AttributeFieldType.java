/*
 * Defines the byte codes for attribute value kinds used by AttributeField.type and maps each code
 * to a display name through FIELD_TYPE_NAMES, whose positions match the codes.
 */
package world.dragon.model;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;

public final class AttributeFieldType {

	public static final byte STRING = 0;
	public static final byte NUMBER = 1;
	public static final byte BOOLEAN = 2;
	public static final byte MODEL = 3;
	public static final byte LIST = 4;
	public static final byte MAP = 5;
	public static final byte OBJECT = 6;
	public static final byte CDATA = 7;
	public static final byte REAL = 8;

	public static final String[] FIELD_TYPE_NAMES = {
		"STRING", "NUMBER", "BOOLEAN", "MODEL", "LIST", "MAP", "OBJECT", "CDATA", "REAL"
	};

	public static final byte MAX_INDEX = 8;

    public static final String getTypeName(byte type) {
        // A code outside 0 to MAX_INDEX goes to ExceptionGW.filterMessage, and null is returned if
        // that call comes back; code 3, for example, returns "MODEL".
        if (type < 0 || type > MAX_INDEX) {
            ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage("out.of.type.range", String.valueOf(type)));
            return null;
        }
        return FIELD_TYPE_NAMES[type];
    }
}
