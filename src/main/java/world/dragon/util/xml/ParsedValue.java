/*
 * Common state for the parsed tree (attributes, child list and text value), which subclasses fill
 * in their constructors. toString walks the tree recursively, and each level borrows and returns
 * its own pooled buffer from ResourceContext.
 */
package world.dragon.util.xml;

import java.util.ArrayList;
import java.util.Map;

import world.dragon.lang.ResourceContext;
import world.dragon.util.Descripter;

/**
 * 解析后的节点内容基类
 */
public abstract class ParsedValue {
    /**
     * The value type separates leaves (0) from elements (1). ParsedElement compares against
     * VALUE_LEAF to decide whether to fold a sole child into nodeValue.
     */
    public static final int VALUE_LEAF = 0;
    public static final int VALUE_STRUCT = 1;
    
    //================变量声明============================
    protected Map<String, String> attrs = null;
    /**
     * This is null, not empty, when no child was kept or when a sole text child was folded into
     * nodeValue.
     */
    protected ArrayList<ParsedValue> child = null;
    /**
     * Set for every ParsedString, and for a ParsedElement only when its single kept child was
     * text.
     */
    protected String nodeValue = null;
    //================变量声明============================
    
    /**
     * 获取节点名称
     * @return 节点名称
     */
    public abstract String getNodeName();
    
    /**
     * 获取节点内容
     * @return 节点内容, 若组合节点, 则返回null
     */
    public final String getNodeValue() { return nodeValue; }
    
    /**
     * 获取子节点对象
     * @return 子节点对象
     */
    public final ArrayList<ParsedValue> getChild() { return child; }
    
    /**
     * 获取数值类型
     * @return 0为基类型, 非0为组合类型
     */
    public abstract int getValueType();

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString() {
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            buffer.append("node name:"); buffer.append(getNodeName()); buffer.append("\r\n");
            // String.valueOf turns a missing value into the text "null", so a structured node
            // prints "node value:null".
            buffer.append("node value:"); buffer.append(String.valueOf(this.getNodeValue())); buffer.append("\r\n");
            if (attrs != null) {
                buffer.append("attr:"); buffer.append(Descripter.makeDescription(attrs));buffer.append("\r\n");
            }
            
            if (child != null && child.size() > 0) {
                ArrayList<ParsedValue> childrenList = child;
                int length = childrenList.size();
                buffer.append("child:");
                for (int i = 0; i < length; i++) {
                    ParsedValue ch = childrenList.get(i);
                    buffer.append("seq#");
                    buffer.append(String.valueOf(i));
                    buffer.append("\r\n");
                    // Each child follows a "seq#" index line such as "seq#0" and is printed in
                    // full by recursion, with no added indentation.
                    buffer.append(ch.toString());
                    buffer.append("\r\n");
                }
            }
            
            return buffer.toString();
        } catch (Throwable thw) {
            // Any failure, including one inside a child, returns a message string instead of
            // propagating.
            return "node serialize fail:" + thw.toString();
        } finally {
            // This runs on every path, including when getAppendable failed and buffer is still
            // null.
            ResourceContext.recycleAppendable(buffer);
        }
    }
}
