/*
 * Binds one field of a decoded object to part of its XML element. A handling mode is picked once
 * from the field's declared type. List and Map fields must be final and are filled in place, other
 * types are set directly, and a field declared as Void stands for the same-named field in a
 * superclass, which is read and written instead. initialize reads values through
 * XMLSerializerDelegator, generate writes them through the codec factory, and copy moves them
 * between two instances. elementName selects the XML layout: a leading dot, ".body", empty, or a
 * plain wrapper name.
 */
package world.dragon.common.digest.xml.relation;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import world.dragon.common.digest.DigestUtil;
import world.dragon.common.digest.xml.XMLDigestCodecFactory;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ReflectUtil;
import world.dragon.util.StringUtils;
import world.dragon.util.TypeConvertUtil;
import world.dragon.util.convertor.ValueFinderContext;
import world.dragon.util.xml.XMLUtil;

/**
 * 映射依赖Object的工具类，能够Clone类型List，Hash和Object，规定使用
 * <b>final Field</b>作为处理Node，必须按类型初始化Field才能被填充
 * <br>Void类型的Field映射到父类中的同名字段
 */
public final class RelationFieldEntryDepend extends RelationFieldEntry
{
    /**
     * Internal modes; these are separate from the entryType constants of the base class.
     */
    private static final byte TYPE_LIST = 1;
    private static final byte TYPE_HASH = 2;
    private static final byte TYPE_OBJECT = 3;
    private static final byte TYPE_RELATED = 4;//Void类型，映射父类同名字段

    private final byte type;

    protected RelationFieldEntryDepend(RelationFieldStruct struct, Field field, byte entryType, short fieldType,
                                          boolean skipOnCopy, boolean nullable, boolean cloneOnCopy,
                                          String elementName, Class keyClass, Class valueClass)
    {
        super(struct, field, entryType, fieldType, skipOnCopy, nullable, cloneOnCopy, elementName, keyClass, valueClass);

        // The mode is fixed at construction, and for Void fields init also resolves relatedField
        // as a side effect.
        this.type = init(field);
    }

    /**
     * This initializer runs right after the super call and before the constructor body, so init's
     * assignment is not overwritten by the null default.
     */
    private Field relatedField = null;

    private final byte init(Field field)
    {
        int mod = field.getModifiers();

        // Problems with the field declaration are reported through ExceptionGW at construction
        // time rather than later during decoding.
        if (Modifier.isStatic(mod))
        {
            ExceptionGW.filterMessage("target field cannot be static");
        }

        Class clazz = field.getType();

        // The checks run in order List, Map, Void, so a type that is both a List and a Map is
        // handled as a list.
        if (List.class.isAssignableFrom(clazz))
        {
            if (!Modifier.isFinal(mod))
            {
                ExceptionGW.filterMessage("list type field must be final");
            }

            return TYPE_LIST;
        }

        if (Map.class.isAssignableFrom(clazz))
        {
            if (!Modifier.isFinal(mod))
            {
                ExceptionGW.filterMessage("map type field must be final");
            }

            return TYPE_HASH;
        }

        if (Void.class.isAssignableFrom(clazz))
        {
            // The lookup starts at the direct superclass of the declaring class, by the same field
            // name.
            this.relatedField = ReflectUtil.getFieldFromClass(field.getDeclaringClass().getSuperclass(), fieldName);

            if (relatedField == null)
            {
                ExceptionGW.filterMessage("target field cannot be find in super classes");
            }

            this.relatedField.setAccessible(true);
            return TYPE_RELATED;
        }

        // Every other type, including primitives and strings, is set by reflection and need not be
        // final.
        return TYPE_OBJECT;
    }

    /**
     * 复制此字段其它实例数据的Clone工作
     * @param fromObject 来源对象
     * @param toObject 目的对象
     * @throws Throwable Field字段访问装置抛出的异常
     */
    protected void copy(Object fromObject, Object toObject) throws Throwable
    {
        switch (type)
        {
            case TYPE_LIST :
                List fromList = (List)field.get(fromObject);
                List toList = (List)field.get(toObject);
                // Clear then addAll makes the target hold exactly the source's elements. The
                // elements are shared, not cloned; cloneOnCopy is ignored for lists and maps.
                toList.clear();
                toList.addAll(fromList);
                break;
            case TYPE_HASH :
                Map fromMap = (Map)field.get(fromObject);
                Map toMap = (Map)field.get(toObject);
                toMap.clear();
                toMap.putAll(fromMap);
                break;
            case TYPE_OBJECT :
                Object from = field.get(fromObject);
                // With cloneOnCopy the value goes through DigestUtil.clone; otherwise both
                // instances share the same reference.
                field.set(toObject, cloneOnCopy ? DigestUtil.clone(from) : from);
                break;
            case TYPE_RELATED :
                // This reuses the "from" variable declared in the previous case, since a switch
                // shares one scope.
                from = relatedField.get(fromObject);
                relatedField.set(toObject, cloneOnCopy ? DigestUtil.clone(from) : from);
                break;
        }
    }

    /**
     * 合成为XML文档的方法，List，Map，Object和Void的合成方法不同
     * @param object 摄取对象
     * @param doc 产生对象使用的Document
     * @param elm 当前Entry对应的产生对象的Element
     * @throws Throwable Field字段访问装置抛出的异常
     */
    protected final void generate(Object object, Document doc, Element elm) throws Throwable
    {
        // A null value writes nothing at all, not even an empty wrapper element.
        Object orgValue = type == TYPE_RELATED ? relatedField.get(object) : field.get(object);

        if (orgValue == null) return;

        Element subElm;
        switch (type)
        {
            case TYPE_LIST :
                //较麻烦
                List fromList = (List)field.get(object);
                int length = fromList.size();
                // Leading-dot mode writes each item as a direct child of elm. For example, ".item"
                // with two values gives two item elements side by side.
                if (elementName.charAt(0) == '.')
                {
                    String realName = elementName.substring(1);

                    for (int i = 0; i < length; i++)
                    {
                        Object value = fromList.get(i);
                        Element listElm = doc.createElement(realName);
                        XMLDigestCodecFactory.getFactory().encode(listElm, value);
                        elm.appendChild(listElm);
                    }
                }
                else
                {
                    //unchange mode
                    subElm = doc.createElement(elementName);
                    elm.appendChild(subElm);

                    for (int i = 0; i < length; i++)
                    {
                        Object value = fromList.get(i);
                        Element listElm = doc.createElement(elementName + "-list");
                        XMLDigestCodecFactory.getFactory().encode(listElm, value);
                        subElm.appendChild(listElm);
                    }
                }

                break;
            case TYPE_HASH :
                Map paramMap = (Map)field.get(object);

                // A map becomes a wrapper element named elementName. Each entry is written as an
                // elementName-hash child, with the key's toString in a key attribute and the value
                // encoded inside.
                subElm = doc.createElement(elementName);
                elm.appendChild(subElm);
                for (Iterator iter = paramMap.keySet().iterator(); iter.hasNext();)
                {
                    Object key = iter.next();
                    Object value = paramMap.get(key);

                    Element hashElm = doc.createElement(elementName + "-hash");
                    hashElm.setAttribute("key", key.toString());
                    XMLDigestCodecFactory.getFactory().encode(hashElm, value);
                    subElm.appendChild(hashElm);
                }

                break;
            case TYPE_OBJECT :
            case TYPE_RELATED :
                // ".body" writes the value as text of elm. A non-empty name writes an encoded
                // child element. An empty name writes an attribute named after the field.
                if (elementName.equals(".body"))
                {
                    elm.appendChild(doc.createTextNode(orgValue.toString()));
                }
                else if (elementName.length() > 0)
                {
                    subElm = doc.createElement(elementName);
                    XMLDigestCodecFactory.getFactory().encode(subElm, orgValue);
                    elm.appendChild(subElm);
                }
                else
                {
                    elm.setAttribute(fieldName, orgValue.toString());
                }

                break;
        }
    }

    /**
     * 按XML的元素值，填充Instance中的Field中对应的值
     * @param initObject 初始化的对象
     * @param elm 当前处理的Element
     * @throws Throwable Field字段访问装置抛出的异常
     */
    protected void initialize(Object initObject, Element elm) throws Throwable
    {
        switch (type)
        {
            case TYPE_LIST :
                // The field must already hold a list or map instance, because it is filled in
                // place and never assigned.
                List targetList = (List)field.get(initObject);
                processList(initObject, targetList, elm);
                break;
            case TYPE_HASH :
                Map targetMap = (Map)field.get(initObject);
                processMap(initObject, targetMap, elm);
                break;
            case TYPE_OBJECT :
            case TYPE_RELATED :
                processObject(initObject, elm);
                break;
        }
    }

    /**
     * 处理Hash节点的装置
     * @param targetMap Hash Field
     * @param elm 当前XML Element
     * @throws Throwable Field字段访问装置抛出的异常
     */
    private final void processMap(final Object initObject, final Map targetMap, Element elm) throws Throwable
    {
        // When the wrapper is missing and the field is nullable, the map is left as it was. Unlike
        // the list path, it is never cleared before filling.
        Element listElm = XMLUtil.getFirstNamedElement(elm, elementName);

        if (listElm == null)
        {
            if (nullable)
            {
                return;
            }
            else
            {
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
                        "accqire.node.missing", field.toString()));
                return;
            }
        }

        XMLUtil.processChildElement(listElm, null, new XMLUtil.SubElementProcessor()
        {
            public void process(Element elm) throws Throwable
            {
                // A child "key" element is decoded as keyClassType; without it, the key comes from
                // RelationFieldStruct.extractHashKeyString on the entry element. The value uses a
                // "value" child if present, else the entry element itself.
                Element keyElm = XMLUtil.getFirstNamedElement(elm, "key");
                Object key = keyElm == null
                        ? RelationFieldStruct.extractHashKeyString(elm)
                        : XMLSerializerDelegator.getObjectFromElement(keyElm, keyClassType, initObject);
                Element valueElm = XMLUtil.getFirstNamedElement(elm, "value");
                Object value = XMLSerializerDelegator.getObjectFromElement(valueElm == null ? elm : valueElm,
                        valueClassType, initObject);
                // Duplicate keys overwrite, so the last entry in document order wins.
                targetMap.put(key, value);
            }
        });
    }

    /**
     * 处理List Field，由于其可重复性与是否有父节点，通常需要分解出来做处理
     * @param targetList List Field
     * @param elm 当前XML Element
     * @throws Throwable Field字段访问装置抛出的异常
     */
    private final void processList(final Object initObject, final List targetList, Element elm) throws Throwable
    {
        Element listElm;
        // Leading-dot mode clears the list, then decodes the direct children of elm with the name
        // minus the dot. Values that are already contained by equals are skipped, so children
        // decoding to A, B, A give [A, B].
        if (elementName.startsWith("."))
        {
            targetList.clear();
            XMLUtil.processChildElement(elm, elementName.substring(1), new XMLUtil.SubElementProcessor()
            {
                public void process(Element elm) throws Throwable
                {
                    Object obj = XMLSerializerDelegator.getObjectFromElement(elm,
                            valueClassType, initObject);
                    if (!targetList.contains(obj))
                    {
                        targetList.add(obj);
                    }
                }
            });

            // If no item was found, the list stays empty; a non-nullable field reports the missing
            // node.
            if (targetList.size() == 0)
            {
                if (nullable)
                {
                    return;
                }
                else
                {
                    ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
                            "accqire.node.missing", field.toString()));
                    return;
                }
            }
        }
        else
        {
            // In wrapper mode a missing wrapper leaves the list untouched, whereas dot mode has
            // already cleared it.
            listElm = XMLUtil.getFirstNamedElement(elm, elementName);

            if (listElm == null)
            {
                if (nullable)
                {
                    return;
                }
                else
                {
                    ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
                            "accqire.node.missing", field.toString()));
                    return;
                }
            }

            targetList.clear();

            // The children of the wrapper are processed with a null name argument, unlike dot mode
            // which passes the stripped name.
            XMLUtil.processChildElement(listElm, null, new XMLUtil.SubElementProcessor()
            {
                public void process(Element elm) throws Throwable
                {
                    Object obj = XMLSerializerDelegator.getObjectFromElement(elm,
                            valueClassType, initObject);
                    if (!targetList.contains(obj))
                    {
                        targetList.add(obj);
                    }
                }
            });
        }
    }

    /**
     * 处理Object Field
     * @param initObject 初始化的对象
     * @param elm XML的element节点
     * @throws Throwable Field字段访问装置抛出的异常
     */
    private final void processObject(Object initObject, Element elm) throws Throwable
    {
        Object value = null;
        // With ".body", the element's text is offered to ValueFinderContext, and the raw string is
        // kept when that returns null.
        if (elementName.equals(".body"))
        {
            String body = XMLUtil.getElementValue(elm);
            Object convert = ValueFinderContext.getContext().extractValueFinder(body, null);
            value = convert == null ? body : convert;
        }
        else
        {
            // The child element is looked up by elementName, or by fieldName when elementName is
            // empty.
            value = XMLSerializerDelegator.getObjectFromElement(
                    XMLUtil.getFirstNamedElement(elm, elementName.length() > 0 ? elementName : fieldName),
                    valueClassType, initObject);
        }

        if (value == null)
        {
            // As a fallback, the attribute named after the field is read; this is the layout
            // generate writes when elementName is empty.
            value = XMLUtil.getAttribute(elm, fieldName);
        }

        if (value == null)
        {
            if (nullable)
            {
                return;
            }
            else
            {
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
                        "accqire.node.missing", field.toString()));
                return;
            }
        }

        // The raw value is converted to valueClassType before it is assigned.
        Object obj = TypeConvertUtil.getParamValueBaseOnType(valueClassType, value);

        try
        {
            switch (type)
            {
                case TYPE_OBJECT :
                    field.set(initObject, obj);
                    break;
                case TYPE_RELATED :
                    relatedField.set(initObject, obj);
                    break;
                // initialize reaches this method only for TYPE_OBJECT and TYPE_RELATED, so this
                // branch is not taken from there.
                default :
                    ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
                            "unknown.field.type", field.toString(), String.valueOf(type)));
            }
        }
        catch (Throwable thw)
        {
            // A failure during assignment is rethrown through ExceptionGW with the field, the
            // related field, the value and the mode in the message.
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
                    "set.field.error", String.valueOf(field), String.valueOf(relatedField),
                    String.valueOf(obj), String.valueOf(type)), thw);
        }
    }
}
