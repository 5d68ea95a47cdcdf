package world.dragon.common.digest.xml.relation;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

/**
 * 加载Attribute XMLNode的代理
 */
public final class RelationFieldEntryDelegatorAttribute extends RelationFieldEntryDelegator
{
    /**
     * 加载meta-info中定义的映射类
     * @param attr Attributes
     */
    public static final void load(Attributes attr)
    {
        RelationFieldEntryDelegatorAttribute impl = new RelationFieldEntryDelegatorAttribute();
        // Fields of type code 7 will be built as RelationFieldEntryAttribute. Its constructor
        // rejects fields that are not final, non-static Map fields.
        impl.regist((short) 7);
    }

    /**
     * Private, so instances come only from load, which registers each one it creates.
     */
    private RelationFieldEntryDelegatorAttribute()
    {
    }

    /**
     * 创建一个RelationFieldEntryAttribute对象
     * @param struct 对应的RelationFieldStruct
     * @param field Field
     * @param entryType 实例类型
     * @param fieldType 字段类型
     * @param skipOnCopy 复制裕兴性
     * @param nullable 忽略可空性
     * @param cloneOnCopy 值复制性
     * @param elementName XML元素名
     * @param keyClass 数组键类型
     * @param valueClass 数组/元素类型
     * @return RelationFieldEntry
     */
    @Override
    public RelationFieldEntry create(RelationFieldStruct struct, Field field, byte entryType, short fieldType,
                                     boolean skipOnCopy, boolean nullable, boolean cloneOnCopy, String elementName,
                                     Class keyClass, Class valueClass)
    {
        // A new entry is made for each field; the delegator itself keeps no state.
        return new RelationFieldEntryAttribute(struct, field, entryType, fieldType, skipOnCopy,
                nullable, cloneOnCopy, elementName, keyClass, valueClass);
    }
}
