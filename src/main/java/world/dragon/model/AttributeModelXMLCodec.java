/*
 * Converts AttributeModel instances to and from XML elements within the digest codec framework.
 * write tags the element with the model type and its concrete class. It then appends one named
 * child element for each serializable, non-null attribute listed in the class's ModelInfoEntry.
 * read creates the model from the element's class and decodes each child element through the codec
 * factory. Each decoded value is passed to loadAttribute under its tag name, and the whole load
 * runs between startSync and endSync. The single instance is reached through getCodec.
 */
package world.dragon.model;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.DigestUtil;
import world.dragon.common.digest.xml.XMLDigestCodec;
import world.dragon.common.digest.xml.XMLDigestCodecFactory;
import world.dragon.common.digest.xml.XMLDigestFailException;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.lang.PrimitiveObjectTypes;
import world.dragon.util.StringUtils;
import world.dragon.util.xml.XMLUtil;

public final class AttributeModelXMLCodec extends XMLDigestCodec implements PrimitiveObjectTypes {
	
	private static final String MODEL_INDEX = "model";

	/**
	 * This is the only instance; the constructor is private, so getCodec is the only way to obtain
	 * it.
	 */
	private static final AttributeModelXMLCodec codec = new AttributeModelXMLCodec();
	
	public static AttributeModelXMLCodec getCodec() {
		return codec;
	}
		
	private AttributeModelXMLCodec() {
		super();
	}
	
	@Override
	protected final boolean write(Element elm, Object obj) throws XMLDigestFailException {
		// Objects that are not models are declined by returning false, and the element is left
		// untouched.
		if(!(obj instanceof AttributeModel)) {
			return false;
		}
		AttributeModel model = (AttributeModel)obj;
		try {
            // The type attribute marks the element as a model, and clazz records the concrete
            // class name.
            elm.setAttribute("type", MODEL_INDEX);
            elm.setAttribute("clazz", model.getClass().getName());
            ModelInfoEntry info = ModelContext.getContext().getInstance(model.getClass());
            ModelAttrEntry[] attrs = info.getAttrs();
            int length = info.getLength();
            for (int i = 0; i < length; i++) {
                ModelAttrEntry entry = attrs[i];
                // Attributes declared with serialize = false are skipped, such as the live node
                // and parent references. Attributes whose current value is null are skipped too.
                if (entry.getAnnotation().serialize() == false) {
                    continue;
                }
                String key = entry.getFieldValue();
                Object value = model.getAttribute(key);
                if (value == null) {
                    continue;
                }
                XMLSerializerDelegator.appendNamedElement(elm, key.toString(), value);
            }
            return true;
		} catch(Throwable thw) {
			// Any failure is wrapped with code 3, together with the text of the partly written
			// element.
			throw new XMLDigestFailException(3, thw).setTargetBody(XMLUtil.getNodeToString(elm));
		}
	}

	@Override
	protected final Object read(Object parent, Node node) throws XMLDigestFailException {
		Class<?> clazz = XMLSerializerDelegator.extractClass(node);
        // An element whose class is not an AttributeModel yields null, so this codec does not
        // claim it.
        if (!AttributeModel.class.isAssignableFrom(clazz)) {
            return null;
        }
		final Element elm = (Element) node;
		try {
			if (AttributeModel.class.isAssignableFrom(clazz) == false) {
				throw new XMLDigestFailException(3, StringUtils.getSequenceMappedMessage(
						"invalid.attr.model.class", clazz.getName()));
			}
			final Object initObject = XMLSerializerDelegator.createInializedObjectFromElement(clazz, elm);
			final AttributeModel attrModel = (AttributeModel)initObject;
			// Every attribute load below happens inside this sync boundary. If any step throws,
			// endSync is not reached.
			attrModel.startSync();
			final XMLUtil.SubElementProcessor processor = new XMLUtil.SubElementProcessor() {
				@Override
				public void process(Element elm) throws Throwable {
					String key = elm.getNodeName();
					// The factory picks the codec for each child element, and the outer parent is
					// passed on. The value is stored under the element's tag name, which matches
					// the key that write used.
					Object value = XMLDigestCodecFactory.getFactory().decode(parent, elm);
					attrModel.loadAttribute(key, value);
				}
			};
			DigestUtil.ObjectInitializer init = new DigestUtil.ObjectInitializer() {
				@Override
				public void initialize() throws Throwable {
					XMLUtil.processChildElement(elm, null, processor);
				}
			};
			DigestUtil.setup(clazz, attrModel, parent, init, true);
			attrModel.endSync();
			return attrModel;
		} catch(Throwable thw) {
			// Digest failures are rethrown unchanged; any other throwable is wrapped with code 3.
			if(thw instanceof XMLDigestFailException) {
				throw (XMLDigestFailException)thw;
			}
			else {
				throw new XMLDigestFailException(3, thw);
			}
		}
	}
}
