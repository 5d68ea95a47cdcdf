/*
 * Defines the contract for one pluggable XML codec: subclasses implement write to put an object
 * into an element and read to build an object from a node, while the final encode and decode
 * methods are the entry points the factory calls. Codecs are ordered by getPriority through the
 * shared comparator, higher first. The class also keeps a stack of mapping objects under a
 * ThreadAttribute key. Mappings are pushed with assignDigestEnvMapping and popped with
 * removeDigestEnvMapping in nested pairs, and getDigestEnvMapping reads the top.
 */
package world.dragon.common.digest.xml;

import java.util.Comparator;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ThreadAttribute;

/**
 * XML文件解码器
 */
public abstract class XMLDigestCodec {

    private final static String DIGEST_ENV_INDEX = XMLDigestCodec.class.getName().concat("env");
    /**
     * Identity placeholder pushed by assignNullDigestEnvMapping, so a nesting level is recorded
     * while getDigestEnvMapping reports null for it.
     */
    private static final Object EMPTY_MAPPING;

    static {
        // The key is registered once when the class loads, before any stack is stored under it.
        ThreadAttribute.regist(DIGEST_ENV_INDEX, "thread.attribute.index.xml.digest.codec.env");
        EMPTY_MAPPING = new Object();
    }

    /**
     * 获取当前线程 mapping stack的内容
     *
     * @return 当前线程mapping栈的栈顶对象
     */
    public static final Object getDigestEnvMapping() {
        Object obj = ThreadAttribute.getAttribute(DIGEST_ENV_INDEX);
        if (obj == null) {
            return null;
        } else {
            LinkedList list = (LinkedList) obj;
            if (list.size() == 0) {
                return null;
            } else {
                // The top is the last element; a top equal to EMPTY_MAPPING is hidden and reported
                // as null, just like an absent or empty stack.
                Object mapping = list.getLast();
                if (mapping == EMPTY_MAPPING) {
                    return null;
                } else {
                    return mapping;
                }
            }
        }
    }

    /**
     * <p>
     * 当前线程将空映射压入Mapping栈中
     */
    public static final void assignNullDigestEnvMapping() {
        assignDigestEnvMapping(EMPTY_MAPPING);
    }

    /**
     * <p>
     * 当前线程将空映射从Mapping栈中取出
     */
    public static final void removeNullDigestEnvMapping() {
        removeDigestEnvMapping(EMPTY_MAPPING);
    }

    /**
     * <p>
     * 当前线程将某一对象压入Mapping栈中
     *
     * @param mapping 映射对象
     */
    public static final void assignDigestEnvMapping(Object mapping) {
        Object obj = ThreadAttribute.getAttribute(DIGEST_ENV_INDEX);
        LinkedList list = null;
        // The list is created on the first push and stored, so later pushes and pops work on the
        // same list.
        if (obj == null) {
            list = new LinkedList();
            ThreadAttribute.setAttribute(DIGEST_ENV_INDEX, list);
        } else {
            list = (LinkedList) obj;
        }
        list.addLast(mapping);
    }

    /**
     * <p>
     * 取出当前线程栈中的映射栈中的最后一个对象
     *
     * @param mapping 映射对象
     */
    public static final void removeDigestEnvMapping(Object mapping) {
        Object obj = ThreadAttribute.getAttribute(DIGEST_ENV_INDEX);
        LinkedList list = null;
        if (obj == null) {
            ExceptionGW.filterMessage("mapping transaction not found");
            return;
        } else {
            list = (LinkedList) obj;
            if (list.size() == 0) {
                ExceptionGW.filterMessage("mapping transaction is empty");
                return;
            } else {
                // The top is popped before the check, and the check is by identity, so the caller
                // must pass the very object it pushed; on a mismatch the whole stack is dropped,
                // and later pops then find no stack.
                Object popup = list.removeLast();
                if (popup != mapping) {
                    ThreadAttribute.removeAttribute(DIGEST_ENV_INDEX);
                    ExceptionGW.filterMessage("mapping transaction crash");
                    return;
                }
            }
        }
    }

    /**
     * <p>
     * XML类编码器，
     *
     * @param elm 目标节点
     * @param obj 目标对象
     * @return 是否已编码
     * @throws XMLDigestFailException 编码错误
     */
    public final boolean encode(Element elm, Object obj) throws XMLDigestFailException {

        boolean result = write(elm, obj);

        return result;
    }

    /**
     * <p>
     * XML解码对象
     *
     * @param parent 父对象
     * @param node 目标节点
     * @return 解码结果，null表示未能解码
     * @throws XMLDigestFailException 解码错误
     */
    public final Object decode(Object parent, Node node) throws XMLDigestFailException {

        Object result = read(parent, node);

        return result;
    }

    /**
     * Default priority; the comparator computes o2 minus o1, so a codec returning 8 is placed
     * before one returning 5.
     */
    public int getPriority() {
        return 5;
    }

    /**
     * Returns false when this codec does not handle obj, which lets the factory try the next
     * codec.
     */
    protected abstract boolean write(Element elm, Object obj) throws XMLDigestFailException;

    /**
     * Returns null when this codec cannot read node, letting the factory try the next; the factory
     * maps Constant.NULL to a real null result.
     */
    protected abstract Object read(Object parent, Node node) throws XMLDigestFailException;

    //************************************************************************
    //编码、解码的必要常数
    //************************************************************************
    public static final String TYPE_INDEX = "type";

    public static final String VALUE_INDEX = "value";

    public static final String CLASS_INDEX = "clazz";

    public static final String REFERENCE_INDEX = "ref";

    public static final Comparator<XMLDigestCodec> comparator = new Comparator<XMLDigestCodec>() {
        public final int compare(XMLDigestCodec o1, XMLDigestCodec o2) {
            return o2.getPriority() - o1.getPriority();
        }
    };

}
