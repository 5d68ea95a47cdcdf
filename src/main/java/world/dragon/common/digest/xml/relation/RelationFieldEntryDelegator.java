package world.dragon.common.digest.xml.relation;

import java.lang.reflect.Field;

/**
 * RelationFieldEntry的委托生产工厂
 */
public abstract class RelationFieldEntryDelegator
{
    /**
     * 创建一个ClassStructEntry对象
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
     * @return ClassStructEntry
     */
    public abstract RelationFieldEntry create(RelationFieldStruct struct, Field field, byte entryType, short fieldType,
                                            boolean skipOnCopy, boolean nullable, boolean cloneOnCopy,
                                            String elementName, Class keyClass, Class valueClass);

    /**
     * 注册一个构造器到Factory中
     * @param type 构造器构造的类别
     */
    protected final void regist(short type)
    {
        // Registers this delegator in RelationFieldStruct under the given type code. Subclasses
        // call this from their static load method.
        RelationFieldStruct.registRelationFieldEntryDelegator(type, this);
    }
}
