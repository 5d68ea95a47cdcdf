/*
 * Encodes beans to XML elements and decodes them back through the cached field structs, as a
 * single shared codec with priority 0. Writing records the class name, so reading can recreate the
 * object before its fields are filled.
 */
package world.dragon.common.digest.xml.relation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.DigestUtil;
import world.dragon.common.digest.xml.XMLConstructorDecoder;
import world.dragon.common.digest.xml.XMLConstructorDecoderFactory;
import world.dragon.common.digest.xml.XMLDigestCodec;
import world.dragon.common.digest.xml.XMLDigestFailException;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.lang.ExceptionGW;
import world.dragon.util.StringUtils;
import world.dragon.util.xml.XMLWriter;

/**
 * for convert the field with <code>MemberField</code> annotation to xml format, or convert back
 */

public final class RelationFieldXMLCodec extends XMLDigestCodec {

	private static final RelationFieldXMLCodec codec = new RelationFieldXMLCodec();

	public static final RelationFieldXMLCodec getCodec() {
		return codec;
	}

	private RelationFieldXMLCodec() {
	}

	@Override
	public final int getPriority() {
		return 0;
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected final boolean write(Element elm, Object obj) throws XMLDigestFailException {
		Document doc = elm.getOwnerDocument();
		Class clazz = obj.getClass();
		// The bean's digest prepare method runs before any field is read, and the clazz attribute
		// records the class name for read.
		DigestUtil.executeDigestPrepareMethod(obj);
		elm.setAttribute("clazz", clazz.getName());
		try {
			// Output from a constructor decoder registered for the class, if any, is appended
			// before the member fields.
			XMLConstructorDecoder decoder = XMLConstructorDecoderFactory.getDecoder(clazz);
			if (decoder != null) {
				elm.appendChild(decoder.convert(doc, obj));
			}
			RelationFieldStruct struct = RelationFieldStruct.lookup(clazz);
			struct.generateMemberFields(obj, doc, elm);
		} catch (Throwable thw) {
			// Any failure is passed to the exception filter with code 4 and the bean's string
			// form.
			XMLDigestFailException.filter(4, StringUtils.getSequenceMappedMessage("xml.encode.error", String.valueOf(obj)), thw);
		}
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected final Object read(Object parent, Node node) throws XMLDigestFailException {
		// Only element nodes decode; text and other nodes give null.
		if (!(node instanceof Element))
			return null;

		final Element elm = (Element) node;
		final Class clazz = XMLSerializerDelegator.extractClass(elm);
		final Object initObject = XMLSerializerDelegator.createInializedObjectFromElement(clazz, elm);
		// Field filling is handed to DigestUtil.setup as a callback, together with the parent
		// object, rather than run directly here.
		DigestUtil.setup(clazz, initObject, parent, new DigestUtil.ObjectInitializer() {
			@Override
			public void initialize() throws Throwable {
				try {
					RelationFieldStruct struct = RelationFieldStruct.lookup(clazz);
					struct.initialize(initObject, elm);
				} catch (Throwable thw) {
					ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("initialize.fields.error", XMLWriter.toString(elm)), thw);
				}
			}
		}, true);
		return initObject;
	}
}
