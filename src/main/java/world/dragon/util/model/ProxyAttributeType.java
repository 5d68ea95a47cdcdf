/*
 * Byte codes for the attribute kinds given in ProxyAttribute.type. AttributeEntry checks each code
 * against the stored value's class. A name lookup turns a code back into text for error messages.
 */
package world.dragon.util.model;

import world.dragon.lang.Constant;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ClassConstantsMap;

/**
 * プロキシ属性のデータタイプを定義されています。
 * 
 * @see ProxyAttribute
 * 
 */
public final class ProxyAttributeType {

    /**
     * 標準のデータタイプです。
     */
    public static final byte TYPE_STRING = 1;

    /**
     * Stringと同じ扱いの文字列です。
     */
    public static final byte TYPE_CDATA = 2;

    /**
     * 数値を格納します。
     */
    public static final byte TYPE_NUMBER = 3;

    /**
     * trueかfalseが格納されます。
     */
    public static final byte TYPE_BOOLEAN = 4;

    /**
     * ProxyModelを格納する場合、このデータタイプを使用してください。
     */
    public static final byte TYPE_MODEL = 5;

    /**
     * リストを格納します。
     */
    public static final byte TYPE_LIST = 6;

    /**
     * Mapを格納します。
     */
    public static final byte TYPE_MAP = 7;

    /**
     * 任意のオブジェクトを格納します。
     */
    public static final byte TYPE_OBJECT = 8;

    /**
     * Built from the TYPE_ constants of this class, found by that prefix.
     */
    private static final ClassConstantsMap MAP = new ClassConstantsMap(
            ProxyAttributeType.class, "TYPE_");

    /**
     * ModelEntry.checkUpdate uses this for the type name in its error message. The identity check
     * against the blank sentinel passed as the default marks a code with no matching constant, and
     * such a code throws.
     */
    public static final String getTypeName(byte type) {
        String name = MAP.<RuntimeException> getConstantName(type,
                Constant.BLANK_STRING);
        if (name == Constant.BLANK_STRING) {
            throw new RuntimeException(
                    ResourceContext.getBundledMessage("unknown.type", String
                            .valueOf(type)));
        }
        return name;
    }
}
