/*
 * Turns one DOM node into a parsed value. Elements become ParsedElement, which recurses into its
 * children through this same method. Any other node becomes its trimmed string form.
 */
package world.dragon.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.util.StringUtils;

/**
 * Node节点转化工厂
 * 用于将Node对象转化成为ParsedElement或者ParsedString
 */
public final class NodeConvertFactory {
    /**
     * 对节点内容进行转换
     * @param node Node节点
     * @return 转换完成的节点内容, 若非元素节点且内容为空, 则返回null
     */
    public static final ParsedValue convert(Node node) {
        ParsedValue pv = null;
        if (node instanceof Element)
            pv = new ParsedElement((Element)node);
        else {
            String str = StringUtils.trim(XMLUtil.getNodeToString(node));
            // Text that trims to nothing, such as whitespace between tags, yields null, and
            // ParsedElement skips it.
            pv = str.length() == 0 ? null : new ParsedString(str);
        }
        
        return pv;
    }
}
