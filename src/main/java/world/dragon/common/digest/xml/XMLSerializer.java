/*
 * Turns XML documents into objects and objects into XML through the shared XMLDigestCodecFactory.
 * Reading starts at the top element and decodes it once with a null parent. An array or collection
 * result is flattened into a list filtered by a target type, and the typed-array and single-object
 * methods are built on that list. Writing creates an empty document, lets the codec chain fill a
 * root element with the object, then streams the document in the requested charset.
 */
package world.dragon.common.digest.xml;

import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.StringUtils;
import world.dragon.util.TypeConvertUtil;
import world.dragon.util.xml.XMLBuilderDelegator;
import world.dragon.util.xml.XMLUtil;
import world.dragon.util.xml.XMLWriter;

public final class XMLSerializer {

    private final static XMLSerializer serializer;

    public static final XMLSerializer getSerializer() {
        return serializer;
    }

    static {
        serializer = new XMLSerializer();
    }

    /**
     * 将doc中所有能被解释的内容，全部解释出来并转换成数组
     *
     * @param doc 原始文件
     * @return 结果数组
     */
    public final Object[] iterate(Document doc) throws XMLDigestFailException {

        return iterate(doc, Object.class);
    }

    /**
     * 将doc中所有能被解释的内容，全部解释出来并转换成数组
     *
     * @param doc    原始文件
     * @param type   目标类型
     * @return 结果集合
     * @throws XMLDigestFailException 执行错误
     */
    @SuppressWarnings("unchecked")
    public final <T extends Object> T[] iterate(Document doc, Class<T> type)
            throws XMLDigestFailException {

        List list = null;
        try {
            // The list comes from the ResourceContext pool and is returned in finally, after its
            // contents have been copied into a new array of the target type.
            list = ResourceContext.getList();
            iterate(doc, type, list);
            return (T[]) list.toArray((T[]) Array.newInstance(type, list.size()));
        } finally {
            ResourceContext.recycleList(list);
        }

    }

    /**
     * 将doc中所有能被解释的内容，全部解释出来并转换成列表
     * 结果为数组或集合时，只收集其中符合type的元素
     *
     * @param doc    原始文件
     * @param type   目标类型
     * @param list   结果集合
     * @throws XMLDigestFailException 执行错误
     */
    public final void iterate(Document doc, Class type, List list)
            throws XMLDigestFailException {

        //TopElement 为真的根目录，而非根目录的真实之下
        Element node = XMLUtil.getTopElement(doc);

        // Decoded with a null parent since the top element has none; a null result means the
        // document decoded to null and nothing is added.
        final Object obj = XMLDigestCodecFactory.getFactory().decode(null, node);

        if (obj == null) {
            return;
        }

        // Array results are always unpacked, keeping elements that match type; a null type keeps
        // every element.
        if (obj.getClass().isArray()) {
            final int size = Array.getLength(obj);
            for (int i = 0 ; i < size ; i++) {
                Object elm = Array.get(obj, i);
                if (type == null || type.isInstance(elm) == true) {
                    list.add(elm);
                }
            }
        } else {
            // A non-array result is kept whole when it matches type, so with Object.class a
            // collection is added as one element; only when it does not match is a Collection
            // searched. Example: type String and a decoded list holding "a" and 1 adds just "a".
            if (type == null || type.isInstance(obj) == true) {
                list.add(obj);
            } else {
                if (obj instanceof Collection<?>) {
                    Collection<?> collection = (Collection<?>) obj;
                    Iterator<?> itr = collection.iterator();
                    while (itr.hasNext()) {
                        Object elm = itr.next();
                        if (type.isInstance(elm)) {
                            list.add(elm);
                        }
                    }
                }
            }
        }

    }

    /**
     * 将doc中所有能被解释的内容，第一个转换成对象，如果其为集合或者数组类型，
     * 默认选择第一个目标内容
     *
     * @param doc 被解析的文档
     * @param type 目标类型
     * @return 所需对象
     * @throws XMLDigestFailException 错误
     */
    public final <T extends Object> T load(Document doc, Class<T> type)
            throws XMLDigestFailException {

        if (doc == null) {
            return null;
        }

        final Object[] objs = iterate(doc, type);

        // An empty result is reported through ExceptionGW and gives null.
        if (objs == null || objs.length == 0) {
            ExceptionGW.filterMessage(StringUtils
                    .getSequenceMappedMessage("load.single.instance.error.result.is.null.or.empty"));
            return null;
        } else {
            // With more than one match only the first is used, after logging how many there were;
            // it is then passed through TypeConvertUtil.convert to the requested type.
            if (objs.length > 1) {
                CommonLogGW.warn(ResourceContext.getBundledMessage(
                        "single.load.return.too.many.instances",
                        String.valueOf(objs.length)));
            }
            return TypeConvertUtil.convert(objs[0], type, true);
        }
    }


    /**
     * 将一个对象转化成xml document文档
     *
     * @param object   需要被转换的对象
     * @param out      输出流
     * @param nodeName 根名称
     */
    public final void serialize(final Object object, final OutputStream out,
                                String nodeName) {
        // Uses Constant.FILE_ENCODING as the default charset.
        serialize(object, out, nodeName, Constant.FILE_ENCODING);
    }

    public final void serialize(final Object object, final OutputStream out,
                                String nodeName, String charset) {

        if (object == null) {
            ExceptionGW.filterMessage(StringUtils
                    .getSequenceMappedMessage("target.object.cannot.be.null"));
            return;
        }

        // The root element is named by nodeName and attached to the document only after the codec
        // chain has filled it.
        final Document doc = XMLBuilderDelegator.getEmptyDocument();
        final Element elm = doc.createElement(nodeName);

        try {
            // The boolean result is not checked, so an object that no codec accepts still yields
            // an empty root element; any failure while encoding or writing is reported through
            // filterThrowable.
            XMLDigestCodecFactory.getFactory().encode(elm, object);
            doc.appendChild(elm);
            XMLWriter.serializeDocumentToStream(doc, out, charset, false);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils
                    .getSequenceMappedMessage("convert.process.to.xml.stream.error"),
                    thw);
        }
    }
}
