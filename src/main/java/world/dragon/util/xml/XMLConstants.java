/*
 * Shared tokens for XMLWriter, which implements this interface to use them unqualified. They
 * include markup pieces as strings, the same pieces pre-encoded as bytes, and the XML declaration
 * and DOCTYPE fragments. They also include escape sequences and the single-byte values that
 * XMLWriter's escaping compares input bytes against.
 */
package world.dragon.util.xml;

/**
 * XML常数声明
 */
public interface XMLConstants {
    /** 新行 */
    public static final String __STR_NEW_LINE = System.getProperty("line.separator");
    /** 缩进 */
    public static final String __STR_TAB = "\t";
    /** 标签（开） */
    public static final String __STR_TAG_OPEN = "<";
    /** 注释（开） */
    public static final String __STR_COMMENT_OPEN = "<!--";
    /** 注释（闭） */
    public static final String __STR_COMMENT_CLOSE = "-->";
    /** 标签（开：关闭） */
    public static final String __STR_END_TAG_OPEN = "</";
    /** 标签（闭） */
    public static final String __STR_TAG_CLOSE = ">";
    /** 标签（闭：无子节点） */
    public static final String __STR_NO_CHILD_TAG_CLOSE = "/>";
    /** 标签属性（开） */
    public static final String __STR_ATTR_OPEN = "=\"";
    /** 标签属性（闭） */
    public static final String __STR_ATTR_CLOSE = "\"";
    /** 空格 */
    public static final String __STR_BLANK = " ";
    /** 处理指令（开） */
    public static final String __STR_PROCESSING_INSTRUCTION_NODE_OPEN = "<?";
    /** 处理指令（闭） */
    public static final String __STR_PROCESSING_INSTRUCTION_NODE_CLOSE = "?>";
    /** 实体引用（开） */
    public static final String __STR_ENTITY_REFERENCE_OPEN = "&";
    /** 分号 */
    public static final String __STR_SEMICOLON = ";";
    /** CDATA（开） */
    public static final String __STR_CDATA_OPEN = "<![CDATA[";
    /** CDATA（闭） */
    public static final String __STR_CDATA_CLOSE = "]]>";
    //=========================================================
    /** 新行 */
    public static final byte[] __NEW_LINE = __STR_NEW_LINE.getBytes();
    /** 缩进 */
    public static final byte[] __TAB = __STR_TAB.getBytes();
    /** 标签（开） */
    public static final byte[] __TAG_OPEN = __STR_TAG_OPEN.getBytes();
    /** 注释（开） */
    public static final byte[] __COMMENT_OPEN = __STR_COMMENT_OPEN.getBytes();
    /** 注释（闭） */
    public static final byte[] __COMMENT_CLOSE = __STR_COMMENT_CLOSE.getBytes();
    /** 标签（开：关闭） */
    public static final byte[] __END_TAG_OPEN = __STR_END_TAG_OPEN.getBytes();
    /** 标签（闭） */
    public static final byte[] __TAG_CLOSE = __STR_TAG_CLOSE.getBytes();
    /** 标签（闭：无子节点） */
    public static final byte[] __NO_CHILD_TAG_CLOSE = __STR_NO_CHILD_TAG_CLOSE.getBytes();
    /** 标签属性（开） */
    public static final byte[] __ATTR_OPEN = __STR_ATTR_OPEN.getBytes();
    /** 标签属性（闭） */
    public static final byte[] __ATTR_CLOSE = __STR_ATTR_CLOSE.getBytes();
    /** 空格 */
    public static final byte[] __BLANK = __STR_BLANK.getBytes();
    /** 处理指令（开） */
    public static final byte[] __PROCESSING_INSTRUCTION_NODE_OPEN = __STR_PROCESSING_INSTRUCTION_NODE_OPEN.getBytes();
    /** 处理指令（闭） */
    public static final byte[] __PROCESSING_INSTRUCTION_NODE_CLOSE = __STR_PROCESSING_INSTRUCTION_NODE_CLOSE.getBytes();
    /** 实体引用（开） */
    public static final byte[] __ENTITY_REFERENCE_OPEN = __STR_ENTITY_REFERENCE_OPEN.getBytes();
    /** 分号 */
    public static final byte[] __SEMICOLON = __STR_SEMICOLON.getBytes();
    /** CDATA（开） */
    public static final byte[] __CDATA_OPEN = __STR_CDATA_OPEN.getBytes();
    /** CDATA（闭） */
    public static final byte[] __CDATA_CLOSE = __STR_CDATA_CLOSE.getBytes();
    /** xml头 */
    public static final byte[] HEADER_START = "<?xml version=\"1.0\" encoding=\"".getBytes();
    /**
     * HEADER_START, the charset name and HEADER_END form the declaration. For example, charset
     * UTF-8 gives <?xml version="1.0" encoding="UTF-8"?>.
     */
    public static final byte[] HEADER_END = "\"?>".getBytes();
    /**
     * DOCTYPE_START, the doctype name, DOCTYPE_MIDDLE, a system id and DOCTYPE_END make up a line
     * of the form <!DOCTYPE name SYSTEM "...">.
     */
    public static final byte[] DOCTYPE_START = "<!DOCTYPE ".getBytes();
    public static final byte[] DOCTYPE_MIDDLE = " SYSTEM \"".getBytes();
    public static final byte[] DOCTYPE_END = "\">".getBytes();
    /** XML中保留的字符处理后的字符串 */
    public static final byte[] EXTR_LT = "&lt;".getBytes();
    /**
     * Like every byte array here, these escape forms are encoded with the platform default charset
     * when the interface loads. XMLWriter writes them unchanged into output encoded in the
     * caller's charset.
     */
    public static final byte[] EXTR_GT = "&gt;".getBytes();
    public static final byte[] EXTR_AMP = "&amp;".getBytes();
    public static final byte[] EXTR_QUOT = "&quot;".getBytes();
    /**
     * EXTR_SHARP, a decimal number and SEMI_COLON together form a numeric character reference.
     */
    public static final byte[] EXTR_SHARP = "&#".getBytes();
    public static final byte[] SEMI_COLON = ";".getBytes();
    public static final byte[] DOUBLE_INVERT_SLASH = "\\\\".getBytes();
    /** XML中保留的字符的数值表现形式 */
    public static final byte INVERT_SLASH = 92;
    /**
     * XMLWriter.normalizeToBuffer matches each encoded input byte against these values and
     * replaces LT, GT, AMP and QUOT with the matching escape.
     */
    public static final byte LT = 60;
    public static final byte GT = 62;
    public static final byte AMP = 38;
    public static final byte QUOT = 34;
    /**
     * CR and LF are escaped only in canonical mode, so line breaks inside text and attributes then
     * survive as references instead of raw bytes.
     */
    public static final byte CR = (byte)13;
    public static final byte LF = (byte)10;
    /**
     * Integer.toString gives the decimal digits of the byte, so a canonical CR becomes "&#13;" and
     * an LF becomes "&#10;".
     */
    public static final byte[] CR_CANONICAL = Integer.toString((int)CR).getBytes();
    public static final byte[] LF_CANONICAL = Integer.toString((int)LF).getBytes();
}
