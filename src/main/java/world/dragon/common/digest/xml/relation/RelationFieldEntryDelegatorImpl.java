package world.dragon.common.digest.xml.relation;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

/**
 * 实现各种RelatedObjectProxy的代理
 */
public final class RelationFieldEntryDelegatorImpl extends RelationFieldEntryDelegator
{
    /**
     * 加载meta-info中定义的映射类
     * @param attr Attributes
     */
    public static final void load(Attributes attr)
    {
        // One instance serves all four type codes, so create must not depend on which code a field
        // was registered under.
        RelationFieldEntryDelegatorImpl impl = new RelationFieldEntryDelegatorImpl();
        impl.regist((short) 5);
        impl.regist((short) 0);
        impl.regist((short) 3);
        impl.regist((short) 1);
    }

    /**
     * 创建一个RelationFieldEntry对象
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
    public final RelationFieldEntry create(RelationFieldStruct struct, Field field, byte entryType, short fieldType,
                                     boolean skipOnCopy, boolean nullable, boolean cloneOnCopy, String elementName,
                                     Class keyClass, Class valueClass)
    {
        // A new entry is made for each field; the delegator itself keeps no state.
        return new RelationFieldEntryImpl(struct, field, entryType, fieldType, skipOnCopy,
                nullable, cloneOnCopy, elementName, keyClass, valueClass);
    }
}
