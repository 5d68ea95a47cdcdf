/*
 * Reads an XML document as a resource located relative to a class and passes it to the shared
 * XMLSerializer for single or bulk loading; a null document becomes a RuntimeException.
 */
package world.dragon.common.digest.xml;

import org.w3c.dom.Document;

import world.dragon.common.digest.xml.resource.XMLInputSourceContext;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.StringUtils;

public final class XMLSerializeResourceDelegator {
	
	private static final Document readDocument(final Class fromClass, final String resourcePath) {
		final Document doc = XMLInputSourceContext.create(fromClass, resourcePath, false);
		if ( doc == null ) {
			throw new RuntimeException(ResourceContext.getBundledMessage("cannot.read.document.from.stream"));
		}
		return doc;
	}
	
	/**
	 * Uses Object.class as root type, so any decoded object is accepted.
	 */
	public static final Object load(final Class fromClass, final String resourcePath) {
		return load(fromClass, resourcePath, Object.class);
	}
	
	public static final <T extends Object> T load(final Class fromClass, final String resourcePath, final Class<T> rootType) {
		// Failures while reading or loading are reported through filterThrowable, after which null
		// is returned.
		try {
			final Document doc = readDocument(fromClass, resourcePath);
			return XMLSerializer.getSerializer().load(doc, rootType);
		} catch (final Throwable thw) {
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("load.single.instance.error"), thw);
			return null;
		}

	}
	
	/**
	 * Object.class as root type keeps every decoded element.
	 */
	public static final Object[] iterate(final Class fromClass, final String resourcePath) {
		return iterate(fromClass, resourcePath, Object.class);
	}
	
	public static final <T extends Object> T[] iterate(final Class fromClass, final String resourcePath, final Class<T> rootType) {
		// The document is read before the try, so a read failure propagates instead of being
		// reported and turned into null.
		final Document doc = readDocument(fromClass, resourcePath);
		try {
			return XMLSerializer.getSerializer().iterate(doc, rootType);
		} catch (final Throwable thw) {
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("load.iterate.instance.error"), thw);
			return null;
		}
	}
}
