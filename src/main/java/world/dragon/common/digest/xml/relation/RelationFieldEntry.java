package world.dragon.common.digest.xml.relation;

import java.lang.reflect.Field;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import world.dragon.util.StringUtils;

/**
 * 表示一个Relation中的一个对象字段
 */
public abstract class RelationFieldEntry
{
    /**
     * 是一个需要初始化的对象
     */
    public static final byte TYPE_PARENT_ASSIGN = 1;

    /**
     * 是一个仅仅映射的对象
     */
    public static final byte TYPE_MEMBER_FIELD = 2;

    /**
     * 是一个仅仅映射与Clone的对象
     */
    public static final byte TYPE_CLONE_FIELD = 3;

    /**
     * These fields are package-visible so that subclasses in this package read them directly.
     */
    final RelationFieldStruct struct;
    final Field field;
    final String fieldName;
    final String desc;
    final byte entryType;
    final short fieldType;

    final String elementName;

    boolean nullable = true;
    boolean skipOnCopy = false;
    boolean cloneOnCopy = false;
    Class keyClassType = null;
    Class valueClassType = null;

    /**
     * 取得Field的Class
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
     */
    RelationFieldEntry(RelationFieldStruct struct, Field field, byte entryType, short fieldType,
                       boolean skipOnCopy, boolean nullable, boolean cloneOnCopy,
                       String elementName, Class keyClass, Class valueClass)
    {
        this.field = field;
        this.struct = struct;
        // Computed once from Field.toString() and returned by toString().
        this.desc = field.toString();
        this.fieldName = field.getName();
        this.entryType = entryType;
        this.fieldType = fieldType;
        this.skipOnCopy = skipOnCopy;
        this.nullable = nullable;
        this.cloneOnCopy = cloneOnCopy;

        // Trimmed once here because subclasses test its first character and compare it to ".body";
        // surrounding whitespace would change those checks.
        this.elementName = StringUtils.trim(elementName);

        this.valueClassType = valueClass;
        this.keyClassType = keyClass;

        // Subclasses read and write private fields through reflection, including final instance
        // fields, so access is opened once for the life of the entry.
        this.field.setAccessible(true);
    }

    /**
     * 是否在复制时略过此字段
     * @return 是否略过
     */
    public boolean isSkipOnCopy()
    {
        return skipOnCopy;
    }

    /**
     * 初始化阶段完成时将值装入对应的Field
     * @param initObject 初始化的对象
     * @param elm 当前处理的Element
     * @throws Throwable 初始化异常
     */
    protected abstract void initialize(Object initObject, Element elm) throws Throwable;

    /**
     * 按给定的Document，Element，Object的结构合成XML文档的方法
     * @param object 摄取对象
     * @param doc 产生对象使用的Document
     * @param elm 当前Entry对应的产生对象的Element
     * @throws Throwable 合成中发生的异常
     */
    protected abstract void generate(Object object, Document doc, Element elm) throws Throwable;

    /**
     * 根据类型，将其中一个Field的值拷贝到另一个对象中
     * @param fromObject 来源对象
     * @param toObject 目的对象
     * @throws Throwable 目的对象写入发生异常
     */
    protected abstract void copy(Object fromObject, Object toObject) throws Throwable;

    /**
     * 此ClassStructEntry的描述
     * @return 描述，通常是ClassName+DecodeTag
     */
    @Override
    public String toString()
    {
        return desc;
    }
}
