package world.dragon.common.digest.xml.relation;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

/**
 * 映射二级依赖关系的Entry代理
 */
public final class RelationFieldEntryDelegatorDepend extends RelationFieldEntryDelegator
{
    /**
     * 加载meta-info中定义的映射类
     * @param attr Attributes
     */
    public static final void load(Attributes attr)
    {
        RelationFieldEntryDelegatorDepend impl = new RelationFieldEntryDelegatorDepend();
        // Fields of type code 6 will be built as RelationFieldEntryDepend, which picks list, map,
        // object or superclass-field handling from the field's declared type.
        impl.regist((short) 6);
    }

    /**
     * Private, so instances come only from load, which registers each one it creates.
     */
    private RelationFieldEntryDelegatorDepend()
    {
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
        return new RelationFieldEntryDepend(struct, field, entryType, fieldType, skipOnCopy,
                nullable, cloneOnCopy, elementName, keyClass, valueClass);
    }
}
