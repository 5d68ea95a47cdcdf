/*
 * Decodes an XML node that carries a "ref" attribute by resolving that value either as an XML
 * document location or as a class name. read first tries to load the value as a document; if that
 * works, it passes the document's top element back to the shared codec factory with the same
 * parent. Otherwise it loads the value as a class and returns a new instance. The codec has one
 * shared instance, reports priority 10 and never encodes.
 */
package world.dragon.common.digest.xml.ref;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.xml.XMLDigestCodec;
import world.dragon.common.digest.xml.XMLDigestCodecFactory;
import world.dragon.common.digest.xml.XMLDigestFailException;
import world.dragon.common.digest.xml.resource.XMLInputSourceContext;
import world.dragon.lang.DigestClassLoader;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.xml.XMLUtil;

/**
 * 一个标签，可以自动值来自文件，资源文件，或者其它ClassPath上的Jar
 */
public final class ReferenceXMLCodec extends XMLDigestCodec
{
    /**
     * The only instance; the private constructor keeps callers on getCodec.
     */
    private static final ReferenceXMLCodec codec = new ReferenceXMLCodec();

    public static final ReferenceXMLCodec getCodec()
    {
        return codec;
    }

    private ReferenceXMLCodec()
    {
    }

    /**
     * 优先级 10
     * @return 优先级
     */
    @Override
    public int getPriority()
    {
        return 10;
    }

    /**
     * 不支持合成
     * @param elm 处理的Element
     * @param obj 合成的Object
     * @return 当前是否处理
     * @throws XMLDigestFailException Encode异常
     */
    @Override
    protected final boolean write(Element elm, Object obj) throws XMLDigestFailException
    {
        // Returning false reports that this codec did not handle the object, so encoding never
        // produces a ref node.
        return false;
    }

    /**
     * 加载反射对象
     * @param parent 父对象
     * @param node 要处理的XML Node
     * @return 加载的对象，如果无法处理，则返回null
     * @throws XMLDigestFailException Decode异常
     */
    @Override
    protected final Object read(Object parent, Node node) throws XMLDigestFailException
    {
        String ref = XMLUtil.getAttribute(node, "ref");
        // A node without a ref attribute is left for other codecs by returning null.
        if (ref == null)
        {
            return null;
        }

        Document doc = XMLInputSourceContext.createFromUri(ref, false);

        // A null document is the cue to treat ref as a class name instead of an XML source.
        if (doc == null) //class
        {
            try
            {
                // Any Throwable from loading or instantiating is logged as a warning and turned
                // into null. This covers a missing class, no usable no-argument constructor, or a
                // failing constructor.
                return DigestClassLoader.loadSharedClass(ref).newInstance();
            }
            catch (Throwable thw)
            {
                CommonLogGW.warn(ResourceContext.getBundledMessage("cannot.find.ref.resource", ref));
            }
            return null;
        }
        else
        {
            //XML
            Element elm = XMLUtil.getTopElement(doc);
            // The referenced document is decoded through the full factory, so it may itself hold
            // further ref nodes.
            return XMLDigestCodecFactory.getFactory().decode(parent, elm);
        }
    }
}
