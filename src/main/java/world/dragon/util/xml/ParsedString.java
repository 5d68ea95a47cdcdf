/*
 * Holds a trimmed, non-empty text value as a leaf. Every instance reports the node name "CDATA",
 * whatever kind of DOM node the text came from.
 */
package world.dragon.util.xml;

/**
 * 解析后的文本节点
 */
public final class ParsedString extends ParsedValue {
    public ParsedString(String arg) { nodeValue = arg; }
    
    /*
     * (non-Javadoc)
     * @see world.dragon.util.xml.ParsedValue#getNodeName()
     */
    @Override
    public String getNodeName() { return "CDATA"; }
    
    /*
     * (non-Javadoc)
     * @see world.dragon.util.xml.ParsedValue#getValueType()
     */
    @Override
    public int getValueType() { return VALUE_LEAF; }
}
