/*
 * Encodes and decodes AttrBaseModel objects as elements marked type="attr", with a clazz attribute
 * naming the concrete class and one child element per non-null attribute, named after its key.
 * write refuses other objects by returning false. read returns null for any node without the
 * marker or whose class is not an AttrBaseModel; otherwise it builds the model and fills it from
 * the child elements through DigestUtil.setup.
 */
package world.dragon.common.digest.xml.primitive;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.DigestUtil;
import world.dragon.common.digest.xml.XMLDigestCodec;
import world.dragon.common.digest.xml.XMLDigestCodecFactory;
import world.dragon.common.digest.xml.XMLDigestFailException;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.util.ArrayMap;
import world.dragon.util.AttrBaseModel;
import world.dragon.util.xml.XMLUtil;

public final class AttributeBaseXMLCodec extends XMLDigestCodec {
    private static final String MODEL_INDEX = "attr";
    /**
     * Single shared instance; since the constructor is private, getCodec is the only way to obtain
     * it.
     */
    private final static AttributeBaseXMLCodec codec = new AttributeBaseXMLCodec();

    public static AttributeBaseXMLCodec getCodec() {
        return codec;
    }

    private AttributeBaseXMLCodec() {
        super();
    }

    @Override
    protected final boolean write(final Element elm, final Object obj) throws XMLDigestFailException {
        if (!(obj instanceof AttrBaseModel))
            return false;
        final AttrBaseModel model = (AttrBaseModel) obj;
        try {
            elm.setAttribute("type", MODEL_INDEX);
            elm.setAttribute("clazz", model.getClass().getName());
            final ArrayMap<String, Object> map = model.getAttributeMap();
            // The ArrayMap is walked by index, so children are written in the map's index order.
            // Null values are skipped and are therefore absent when the element is read back.
            final int length = map.size();
            for (int i = 0; i < length; i++) {
                final String key = map.getKeyByIndex(i);
                final Object value = map.getValueByIndex(i);
                if (value == null)
                    continue;
                XMLSerializerDelegator.appendNamedElement(elm, key, value);
            }
            return true;
        } catch (final Throwable e) {
            // Any failure, including one from a nested encode, is rethrown with code 3 and the
            // element's XML so far attached as the target body.
            throw new XMLDigestFailException(3, e).setTargetBody(XMLUtil.getNodeToString(elm));
        }
    }

    @Override
    protected final Object read(final Object parent, final Node node) throws XMLDigestFailException {
        if (node.getNodeType() != Node.ELEMENT_NODE)
            return null;
        final Element elm = (Element) node;
        if (!elm.hasAttribute("type"))
            return null;
        final String type = elm.getAttribute("type");
        // The comparison ignores case, so type="ATTR" is accepted too.
        if (!type.equalsIgnoreCase(MODEL_INDEX))
            return null;
        final Class<?> clazz = XMLSerializerDelegator.extractClass(node);
        if (!AttrBaseModel.class.isAssignableFrom(clazz))
            return null;
        final Object initObject = XMLSerializerDelegator.createInializedObjectFromElement(clazz, elm);
        final AttrBaseModel attrModel = (AttrBaseModel) initObject;
        // Each child's tag becomes the attribute key, and its value is decoded with the same
        // parent context as the model.
        final XMLUtil.SubElementProcessor processor = new XMLUtil.SubElementProcessor() {
            @Override
            public void process(final Element elm) throws Throwable {
                final String key = elm.getNodeName();
                final Object value = XMLDigestCodecFactory.getFactory().decode(parent, elm);
                attrModel.setAttribute(key, value);
            }
        };
        // Filling the attributes is deferred to the initializer that DigestUtil.setup invokes,
        // rather than done directly here.
        DigestUtil.setup(clazz, attrModel, parent, new DigestUtil.ObjectInitializer() {
            @Override
            public void initialize() throws Throwable {
                XMLUtil.processChildElement(elm, null, processor);
            }
        }, true);
        return attrModel;
    }
}
