/*
 * Builds a tree of parsed values from a DOM element. It takes the element's attributes, converts
 * each child through NodeConvertFactory, and then folds an element whose only kept child is text
 * into a value that carries that text.
 */
package world.dragon.util.xml;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 解析后的元素节点
 */
public final class ParsedElement extends ParsedValue {
    final Element elm;
    public ParsedElement(Element elm) {
        this.elm = elm;
        
        //解析元素节点属性
        attrs = XMLUtil.getElementAttributes(this.elm);
        // An element without attributes keeps attrs null rather than an empty map, which
        // ParsedValue.toString relies on to skip the attr line.
        if (attrs.size() == 0) attrs = null;
        
        //解析包含的元素节点
        Node node = this.elm.getFirstChild();
        while (node != null) {
            try {
                ParsedValue pv = NodeConvertFactory.convert(node);
                // The finally block still advances to the next sibling when continue skips a null
                // result, so the loop does not stall on one node.
                if (pv == null) continue;
                if (child == null) child = new ArrayList<ParsedValue>();
                
                child.add(pv);
            } finally {
                //无法获取下一个节点时结束遍历
                try {
                    node = node.getNextSibling();
                } catch (Throwable thw) {
                    node = null;
                    break;
                }
            }
        }
        
        // Example: <name>Tom</name> ends with nodeValue "Tom" and child null, while getValueType
        // still reports VALUE_STRUCT.
        if (child != null && child.size() == 1) {
            ParsedValue pv = child.get(0);
            if (pv.getValueType() == VALUE_LEAF) {
                child = null;
                nodeValue = pv.nodeValue;
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * @see world.dragon.util.xml.ParsedValue#getValueType()
     */
    @Override
    public int getValueType() { return VALUE_STRUCT; }
    
    /*
     * (non-Javadoc)
     * @see world.dragon.util.xml.ParsedValue#getNodeName()
     */
    @Override
    public String getNodeName() { return elm.getTagName(); }
}
