/*
 * Serializes DOM trees to bytes by hand. serializeDocumentToStream writes an XML declaration and
 * then each top-level node. putNodeToBuffer recurses through elements, writing tab indentation by
 * depth, attributes, text, CDATA, entity references, comments, processing instructions and doctype
 * lines. Text and attribute values pass through normalizeToBuffer, which escapes markup bytes and,
 * in canonical mode, line breaks. Every write goes through small helpers that pass stream failures
 * to ExceptionGW, and the two string methods collect the same output in memory.
 */
package world.dragon.util.xml;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;

/**
 * Xml节点数据序列化操作类
 */
public final class XMLWriter implements XMLConstants {
    /**
     * 打印XML的内容
     * @param doc XML数据源
     * @param charset 编码格式
     * @return 打印的内容
     */
    public static final String descriptDocument(Document doc, String charset) {
        ByteArrayOutputStream out = null;
        try {
            out = new ByteArrayOutputStream();
            serializeDocumentToStream(doc, out, charset, false);
            // The buffer is decoded with the same charset named in the declaration, so the
            // returned text matches the bytes written.
            return out.toString(charset);
        } catch (Exception e) {
            // On failure the exception text is returned in place of the document, so callers get a
            // string either way.
            e.printStackTrace();
            return e.toString();
        } finally {
            ObjectFinalizer.close(out);
        }
    }
    
    /**
     * XML序列化
     * @param doc 文档对象
     * @param out 输出流
     * @param charset 字符集
     * @param canonical 是否对数据进行规范化处理
     */
    public static final void serializeDocumentToStream(Document doc, OutputStream out, String charset, boolean canonical) {
        write(out, HEADER_START);
        write(out, charset.getBytes());
        write(out, HEADER_END);
        // Every element starts with its own newline, so a blank line follows the declaration
        // before the root element.
        newline(out);
        
        // The document node itself is never passed down, because putNodeToBuffer rejects
        // DOCUMENT_NODE. Only its children, such as a doctype, comments and the root element, are
        // written, each at depth 0.
        for (Node node = doc.getFirstChild(); node != null; node = node.getNextSibling())
            putNodeToBuffer(node, out, charset, 0, canonical);
    }
    
    /**
     * 获取对象的字符串信息
     * @param node Node对象
     * @return 字符串信息
     */
    public static final String toString(Node node) {
        // A null node yields "[NULL]". Otherwise the node and its subtree are written
        // non-canonically, with no XML declaration.
        if (node == null) return "[NULL]";
        
        ByteArrayOutputStream out = null;
        try {
            out = ResourceContext.getByteArrayOutputStream();
            putNodeToBuffer(node, out, Constant.FILE_ENCODING, 0, false);
            return out.toString();
        } catch (Throwable thw) {
            // A failure returns the node's own toString plus the error message rather than
            // throwing.
            return node.toString() + ":" + thw.getMessage();
        } finally {
            ObjectFinalizer.close(out);
        }
    }
    
    /**
     * xml序列化
     * @param node  xml节点
     * @param out 输出流
     * @param charset 字符集
     * @param depth 缩进
     * @param canonical 是否将数据进行规范化处理
     */
    public static final void putNodeToBuffer(Node node, OutputStream out, String charset, int depth, boolean canonical) {
        if (node == null) return;
        // The two flags below are set while an element is opened and read after the switch to
        // decide how it closes.
        int type = node.getNodeType();
        //是否拥有子节点
        boolean __HAS_CHILD__ = false, __CONTAIN_ELEMENT__ = false;
        
        switch (type) {
            //element属性
            case Node.ELEMENT_NODE: {
                // Each element opens on a fresh line, indented by one tab per depth level.
                newline(out);
                for (int k = 0; k < depth; k++)
                    write(out, __TAB);
                
                write(out, __TAG_OPEN);
                write(out, node.getNodeName(), charset);
                //element属性
                NamedNodeMap nodeMap = node.getAttributes();
                
                // Each attribute is written as a space, the name, =", the escaped value and a
                // closing quote. A quote inside the value therefore becomes &quot;.
                if (nodeMap != null) {
                    int len = nodeMap.getLength();
                    //复制属性列表
                    Attr attrs[] = new Attr[len];
                    
                    for (int i = 0; i < len; i++)
                        attrs[i] = (Attr)nodeMap.item(i);
                    
                    for (int i = 0; i < attrs.length; i++) {
                        Attr attr = attrs[i];
                        write(out, __BLANK);
                        write(out, attr.getNodeName(), charset);
                        write(out, __ATTR_OPEN);
                        
                        normalizeToBuffer(attr.getNodeValue(), charset, out, canonical);
                        write(out, __ATTR_CLOSE);
                    }
                }
                
                NodeList children = node.getChildNodes();
                
                // An element with no child nodes at all is self-closed, as in <br/>. One whose
                // only child is whitespace text still gets <br></br>, because that text is skipped
                // later.
                if (children == null || children.getLength() == 0) {
                    __HAS_CHILD__ = false;
                    write(out, __NO_CHILD_TAG_CLOSE);
                } else {
                    int len = children.getLength();
                    __HAS_CHILD__ = true;
                    write(out, __TAG_CLOSE);
                    
                    for (int i = 0; i < len; i++) {
                        Node subNode = children.item(i);
                        int t = subNode.getNodeType();

                        // Any child other than text or CDATA, including a comment, marks the
                        // element as holding structure. That moves its closing tag onto its own
                        // indented line.
                        switch (t) {
                            case Node.CDATA_SECTION_NODE:
                            case Node.TEXT_NODE:
                                break;
                            default:
                                __CONTAIN_ELEMENT__ = true;
                                break;
                        }
                        
                        // Children go one level deeper. Text children ignore depth, because they
                        // write no indentation.
                        putNodeToBuffer(subNode, out, charset, depth + 1, canonical);
                    }
                }
            }
            break;
            
            //文本节点
            case Node.TEXT_NODE:
                String nodeValue = node.getNodeValue();
                
                // Whitespace-only text is dropped, so the writer's own newlines and tabs replace
                // the source formatting. Other text is written untrimmed.
                if (nodeValue != null && nodeValue.trim().length() > 0)
                    normalizeToBuffer(nodeValue, charset, out, canonical);
                
                break;
            
            //cdata
            case Node.CDATA_SECTION_NODE:
                // In canonical mode CDATA content is escaped like text instead of being kept in a
                // CDATA section. Otherwise it is written raw between the markers.
                if (canonical)
                    normalizeToBuffer(node.getNodeValue(), charset, out, canonical);
                else {
                    write(out, __CDATA_OPEN);
                    write(out, node.getNodeValue(), charset);
                    write(out, __CDATA_CLOSE);
                }
                
                break;
                
            case Node.ENTITY_REFERENCE_NODE:
                // Canonical mode expands an entity reference by writing its child nodes. Otherwise
                // the reference is written back as &name;.
                if (canonical) {
                    NodeList children = node.getChildNodes();
                    if (children != null) {
                        int len = children.getLength();
                        
                        for (int i = 0; i < len; i++)
                            putNodeToBuffer(children.item(i), out, charset, depth + 1, canonical);
                    }
                } else {
                    write(out, __ENTITY_REFERENCE_OPEN);
                    write(out, node.getNodeName(), charset);
                    write(out, __SEMICOLON);
                }
                
                break;
                
            case Node.COMMENT_NODE:
                //注释类型的节点
                newline(out);

                for (int k = 0; k < depth; k++)
                    write(out, __TAB);
                
                // Comment text is written unescaped, and the closing marker goes on its own line
                // at the same indentation.
                write(out, __COMMENT_OPEN);
                write(out, node.getNodeValue(), charset);
                newline(out);
                for (int k = 0; k < depth; k++)
                    write(out, __TAB);
                    
                write(out, __COMMENT_CLOSE);
                break;
            // A processing instruction gets indentation but no leading newline, plus a newline
            // after it. Its data is separated from the target by one space, and only when that
            // data is present.
            case Node.PROCESSING_INSTRUCTION_NODE://处理指令节点
                for (int k = 0; k < depth; k++)
                    write(out, __TAB);
                
                write(out, __PROCESSING_INSTRUCTION_NODE_OPEN);
                write(out, node.getNodeName(), charset);
                
                String data = node.getNodeValue();
                
                if (data != null && data.length() > 0) {
                    write(out, __BLANK);
                    write(out, data, charset);
                }
                
                write(out, __PROCESSING_INSTRUCTION_NODE_CLOSE);
                newline(out);
                break;
                
            case Node.DOCUMENT_NODE:
                // serializeDocumentToStream handles the document by iterating its children, so a
                // document node here is an error.
                throw new RuntimeException("Docuement Node not allow here!!");
                
            case Node.DOCUMENT_TYPE_NODE:
                write(out, DOCTYPE_START);
                final DocumentType documentType = (DocumentType)node;
                write(out, documentType.getName(), charset);
                write(out, DOCTYPE_MIDDLE);
                write(out, "~~".getBytes());
                write(out, DOCTYPE_END);
                newline(out);
                break;
            // Node types not listed above write nothing.
            default:
            break;
        }
        
        // Example: <a>x</a> closes with "</a>" right after x, while <a><b/></a> puts "</a>" on a
        // new line at a's indentation. Self-closed elements skip this step because __HAS_CHILD__
        // is false.
        if (type == Node.ELEMENT_NODE) {
            if (__HAS_CHILD__) {
                //若拥有子节点且包含元素节点, 则进行缩进
                if (__CONTAIN_ELEMENT__) {
                    newline(out);
                    for (int k = 0; k < depth; k++)
                        write(out, __TAB);
                }
                
                write(out, __END_TAG_OPEN);
                write(out, node.getNodeName(), charset);
                write(out, __TAG_CLOSE);
            }
        }
    }
    
    /**
     * 内容格式化
     * @param source 字符串源
     * @param charset 字符编码
     * @param out 输出流
     * @param canonical 是否规则化处理
     */
    private static final void normalizeToBuffer(String source, String charset, OutputStream out, boolean canonical) {
        try {
            // The string is encoded with the output charset before escaping, so the bytes compared
            // are the bytes written. An encoding failure prints the stack trace and writes nothing
            // for that value.
            normalizeToBuffer(source.getBytes(charset), out, canonical);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Scans byte by byte, so a<b&c becomes a&lt;b&amp;c. Every other byte passes through
     * unchanged, and a null array writes nothing.
     */
    private static final void normalizeToBuffer(byte[] source, OutputStream out, boolean canonical) throws Exception {
        if (source != null) {
            int len = source.length;
            
            for (int i = 0; i < len; i++) {
                byte ch = source[i];
                
                switch (ch) {
                    case LT:
                        write(out, EXTR_LT);
                        break;
                    case GT:
                        write(out, EXTR_GT);
                        break;
                    case QUOT:
                        write(out, EXTR_QUOT);
                        break;
                    case AMP:
                        write(out, EXTR_AMP);
                        break;
                    // CR and LF become &#13; and &#10; when canonical, and are kept as raw bytes
                    // otherwise.
                    case CR:
                        if (canonical) {
                            write(out, EXTR_SHARP);
                            write(out, CR_CANONICAL);
                            write(out, SEMI_COLON);
                        } else {
                            write(out, ch);
                        }
                        break;
                    case LF:
                        if (canonical) {
                            write(out, EXTR_SHARP);
                            write(out, LF_CANONICAL);
                            write(out, SEMI_COLON);
                        } else {
                            write(out, ch);
                        }
                        break;
                    default:
                        write(out, ch);
                }
            }
        }
    }
    
    /**
     * 指定字符编码的字符输出
     * @param out 输出流
     * @param message 信息
     * @param charset 编码格式
     */
    private static final void write(OutputStream out, String message, String charset) {
        try {
            // Names, comment text and raw CDATA go through here. They are encoded in the output
            // charset but never escaped.
            write(out, message.getBytes(charset));
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable("xml write error", thw);
        }
    }
    
    /**
     * 输出单个字节
     * @param out 输出流
     * @param source 字节值
     */
    private static final void write(OutputStream out, byte source) { write(out, new byte[] {source}); }
    
    /**
     * 数据输出
     * @param out 输出流
     * @param source 字节源数据
     */
    private static final void write(OutputStream out, byte[] source) {
        // Every write ends here. Each call catches its own failure and passes it to
        // ExceptionGW.filterThrowable with the fixed text "xml write error".
        try {
            out.write(source);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable("xml write error", thw);
        }
    }
    
    /**
     * 插入新行
     * @param out 输出流
     */
    private static final void newline(OutputStream out) { write(out, __NEW_LINE); }
}
