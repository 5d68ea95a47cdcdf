/*
 * Resolves a dotted name to an XML resource on the class path of the loader from
 * DigestClassLoader. The resource's whole body is read into an XMLInputSource through
 * XMLInputSourceContext.create, and then the stream is closed. Returns null when no such resource
 * exists or when loading throws and ExceptionGW.filterThrowable returns.
 */
package world.dragon.common.digest.xml.resource;

import java.io.InputStream;

import world.dragon.lang.DigestClassLoader;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.util.StringUtils;

final class ClassUriResourceInput implements XMLInputSourceFinder {

    private static final boolean INNER_DEBUG = false;

    @Override
    public final XMLInputSource accept(String uri) {
        // Example: "a.b.conf" becomes "a/b/conf.xml", so the last dotted segment is the file name.
        String targetUri = uri.replace('.', '/').concat(".xml");
        InputStream in = null;
        try {
            ClassLoader loader = DigestClassLoader.getClassloader();
            in = loader.getResourceAsStream(targetUri);
            if (in == null) {
                return null;
            }
            return XMLInputSourceContext.create(XMLInputSource.TYPE_CLASS_RESOURCE, uri, in);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("load.document.from.system.resource.error", uri), thw);
        } finally {
            // Closing here is possible because create has already read the stream into a String
            // for the returned source.
            ObjectFinalizer.close(in);
        }
        return null;
    }
}
