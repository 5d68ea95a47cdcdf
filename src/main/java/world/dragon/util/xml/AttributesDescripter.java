/*
 * Formats SAX Attributes for the shared Descripter mechanism. A single instance is built eagerly
 * and registers itself for the Attributes type. It then writes one text line per attribute into
 * the caller's buffer.
 */
package world.dragon.util.xml;

import org.xml.sax.Attributes;

import world.dragon.util.Descripter;

/**
 * Sax身份属性信息描述器实例对象
 * 迭代输出Sax身份属性的信息
 */
public final class AttributesDescripter extends Descripter<Attributes> {
    private static final AttributesDescripter instance = new AttributesDescripter();
    public static final AttributesDescripter getInstance() { return instance; }
    /**
     * The private constructor runs only once, from the static field, so registDescripter receives
     * exactly one object for Attributes.
     */
    private AttributesDescripter() { super(Attributes.class); registDescripter(this); }
    
    /*
     * (non-Javadoc)
     * @see world.dragon.util.Descripter#descriptInstance(java.lang.StringBuffer, int, java.lang.Object)
     */
    @Override
    public void descriptInstance(StringBuffer buffer, int depth, Attributes instance) {
        int length = instance.getLength();
        // An empty attribute list appends nothing. Each line is indented by depth through
        // makeIndent and ends with \r\n. A null field is appended by StringBuffer as the text
        // "null".
        for (int i = 0; i < length; i++) {
            String localName = instance.getLocalName(i), qName = instance.getQName(i);
            String type = instance.getType(i), uri = instance.getURI(i);
            String value = instance.getValue(i);
            
            makeIndent(buffer, depth);
            buffer.append("sax attribute");
            buffer.append("[localName:");buffer.append(localName);
            buffer.append("][qName:");buffer.append(qName);
            buffer.append("][type:");buffer.append(type);
            buffer.append("][URI:");buffer.append(uri);
            buffer.append("][value:");buffer.append(value);buffer.append("]\r\n");
        }
    }
}
