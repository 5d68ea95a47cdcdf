/*
 * Maps a final, non-static Map field onto the attributes of the element for this entry. The
 * constructor rejects any field that breaks these rules with a RuntimeException. The map is only
 * ever filled in place and never assigned, so the owning object must already hold a map instance.
 * initialize merges the element's attributes into that map, copy merges one instance's map into
 * another's, and generate writes each map entry back as an attribute with its key and value
 * trimmed.
 */
package world.dragon.common.digest.xml.relation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import world.dragon.util.StringUtils;
import world.dragon.util.xml.XMLUtil;

/**
 * 加载Attributes XMLNode的处理器
 */
public final class RelationFieldEntryAttribute extends RelationFieldEntry
{
    protected RelationFieldEntryAttribute(RelationFieldStruct struct, Field field, byte entryType, short fieldType,
                                          boolean skipOnCopy, boolean nullable, boolean cloneOnCopy,
                                          String elementName, Class keyClass, Class valueClass)
    {
        super(struct, field, entryType, fieldType, skipOnCopy, nullable, cloneOnCopy, elementName, keyClass, valueClass);

        int mod = field.getModifiers();

        // Final is required because the field is only read here, never set, so its map must come
        // from the owner's own construction.
        if (!Modifier.isFinal(mod))
        {
            throw new RuntimeException("attribute field must final");
        }

        if (Modifier.isStatic(mod))
        {
            throw new RuntimeException("attribute field cannot be static");
        }

        if (!Map.class.isAssignableFrom(field.getType()))
        {
            throw new RuntimeException("attribute field must Map type instance");
        }
    }

    /**
     * 加载Map字段
     * @param initObject 初始化的对象
     * @param elm 当前处理的Element
     * @throws Throwable
     */
    @Override
    protected final void initialize(Object initObject, Element elm) throws Throwable
    {
        Map target = (Map)field.get(initObject);
        // This merges rather than replaces. Keys already in the map survive unless the element has
        // an attribute of the same name, which overwrites them.
        target.putAll(XMLUtil.getElementAttributes(elm));
    }

    /**
     * 复制Map数据到新的Instance
     * @param fromObject 来源对象
     * @param toObject 目的对象
     * @throws Throwable 目的对象写入发生异常
     */
    @Override
    protected final void copy(Object fromObject, Object toObject) throws Throwable
    {
        Map fromMap = (Map)field.get(fromObject);
        Map toMap = (Map)field.get(toObject);
        // The target map is not cleared first, so its keys that are absent from the source stay in
        // place.
        toMap.putAll(fromMap);
    }

    /**
     * 将Object的Map数据反写到XML中
     * @param object 摄取对象
     * @param doc 产生对象使用的Document
     * @param elm 当前Entry对应的产生对象的Element
     * @throws Throwable
     */
    @Override
    protected final void generate(Object object, Document doc, Element elm) throws Throwable
    {
        Map paramMap = (Map)field.get(object);

        for (Iterator iter = paramMap.keySet().iterator(); iter.hasNext();)
        {
            Object key = iter.next();
            Object value = paramMap.get(key);
            // Keys that trim to the same name land on one attribute, and the one iterated last
            // wins.
            elm.setAttribute(StringUtils.trim(key), StringUtils.trim(value));
        }
    }
}
