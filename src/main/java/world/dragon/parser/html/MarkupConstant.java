package world.dragon.parser.html;

/**
 * Byte classes (B_), commands (C_) and states (S_) are separate numbering spaces that overlap:
 * B_COMMON, C_SKIP and S_ERROR are all 0. The prefixes let MarkupUtil tell them apart, so new
 * constants must keep them.
 */
@Deprecated
public interface MarkupConstant {

    /**
     * Common Byte, including al alphnumbict others
     */
    byte B_COMMON = 0; // default

    byte B_TAG_START = 1;

    byte B_TAG_END = 2;

    byte B_SINGLE_QUTOA = 3;

    byte B_DOUBLE_QUTOA = 4;

    byte B_EMPRESS = 5;

    byte B_SPACE_CR_LF_TAB = 6;

    byte B_SLASH = 7;

    byte B_EQUAL = 8;

    byte B_MINUS = 9;


    /**
     * Do skip expression.
     */
    byte C_SKIP = 0;

    /**
     * Add the last read char into content
     */
    byte C_ADD = 1;

    /**
     * Notify end of an attribute's name.
     */
    byte C_ATTR_NAME_END = 2;

    /**
     * Notify begining of an attribute's name.
     */
    byte C_ATTR_NAME_START = 3;

    /**
     * Notify end of an attribute's value.
     */
    byte C_ATTR_VALUE_END = 4;

    /**
     * Notify begining of an attribute's value.
     */
    byte C_ATTR_VALUE_START = 5;

    /**
     * Notify end of a comment.
     */
    byte C_COMMENT_END = 6;

    /**
     * Notify begining of a comment.
     */
    byte C_COMMENT_START = 7;

    /**
     * Notify an close tag comes.
     */
    byte C_CLOSE_TAG = 8;


    byte C_TAG_START = 9;

    byte C_TAG_END = 10;

    byte C_TAG_NAME_END = 11;

    byte C_TAG_NAME_START = 12;

    byte C_EMTPY_ATTRIBUTE_FOUND = 13;

    byte C_EMPRESS_TAG_START = 14;

    byte C_EMPRESS_TAG_END = 15;

    byte C_EMPRESS_OTHER_START = 16;

    /**
     * Indicates state error.
     */
    byte S_ERROR = 0;

    byte S_TAG_START = 1;

    byte S_EMPRESS_TAG_START = 2;

    byte S_EMPRESS_TAG_END = 3;

    byte S_IN_EMPRESS_OTHER = 4;

    byte S_EMPRESS_COMMENT_FIRST = 5;

    byte S_IN_EMPRESS_COMMENT = 6;

    byte S_EMPRESS_COMMENT_CLOSE_FIRST = 7;

    byte S_EMPRESS_COMMENT_CLOSE_SECOND = 8;

    byte S_IN_TAG_NAME = 9;


    byte S_AFTER_TAG_NAME = 10;


    byte S_IN_ATT_NAME = 11;

    byte S_AFTER_ATT_NAME = 12;

    byte S_AFTER_SET_VAL = 13;

    byte S_IN_ATT_VAL_NQ = 14;

    byte S_IN_ATT_VAL_SQ = 15;

    byte S_IN_ATT_VAL_DQ = 16;

    byte S_AFTER_ATT_VAL = 17;

    byte S_TAG_END = 18;

    byte S_IN_TEXT = 19;

    byte S_IN_COMMENT = 20;

    byte S_AFTER_CLOSE_TAG = 21;

    byte S_IN_CLOSE_TAG_NAME = 22;

    byte S_AFTER_CLOSE_TAG_NAME = 23;

    byte S_CLOSE_TAG_END = 24;

    byte S_COMMENT_END = 25;

    byte S_AFTER_TAG_SELF_END = 26;
    /**
     * Raise attributes
     */
    public int POLICY_PARSE_ATTRIBUTE = 1;
    /**
     * Raise plane text.
     */
    public int POLICY_PARSE_PLANE_TEXT = 2;
    /**
     * Raise comments
     */
    public int POLICY_PARSE_COMMENT = 4;
    /**
     * Raise block tag body, e.g. script tag.
     */
    public int POLICY_PARSE_BLOCK_TAG_BODY = 8;
    /**
     * -1 has every bit set, so it enables every policy.
     */
    public int POLICY_FULL = -1;
}
