/*
 * Reads an XML document from a local file and hands it to the shared XMLSerializer to load one
 * object or all decoded objects of a root type.
 */
package world.dragon.common.digest.xml;

import java.io.File;

import org.w3c.dom.Document;

import world.dragon.common.digest.xml.resource.XMLInputSourceContext;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.StringUtils;

public final class XMLSerializeLocalFileDelegator {

	private static final Document readFile(File source) {
		// A missing or unreadable file is reported through ExceptionGW before the document is
		// parsed with Constant.FILE_ENCODING.
		if (!source.exists() || !source.canRead()) {
			ExceptionGW.filterMessage(StringUtils
					.getSequenceMappedMessage("source.file.is.not.readable",
							source.getName()));
		}

		final Document doc = XMLInputSourceContext.create(source,
				Constant.FILE_ENCODING, true);
		if (doc == null) {
			throw new RuntimeException(ResourceContext.getBundledMessage(
					"cannot.read.document.from.target", source.getPath()));
		}
		return doc;
	}

	public static final <T extends Object> T load(File source,
			final Class<T> rootType) {
		// Reading happens inside the try here, so a read failure is reported through
		// filterThrowable and null is returned.
		try {
			final Document doc = readFile(source);
			return XMLSerializer.getSerializer().load(doc, rootType);
		} catch (final Throwable thw) {
			ExceptionGW.filterThrowable(StringUtils
					.getSequenceMappedMessage("load.single.instance.error"),
					thw);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static final <T extends Object> T[] iterate(File source, Class<T> rootType) {
		// Unlike load, the file is read outside the try, so a read failure reaches the caller
		// directly.
		final Document doc = readFile(source);
		try {
			return XMLSerializer.getSerializer().iterate(doc, rootType);
		} catch (final Throwable thw) {
			ExceptionGW.filterThrowable(StringUtils
					.getSequenceMappedMessage("load.iterate.instance.error"), thw);
			return null;
		}
	}
}
