/*
 * Looks up the uri unchanged through the system class loader and reads the resource into an
 * XMLInputSource. Returns null when it is absent or when loading fails and filterThrowable
 * returns.
 */
package world.dragon.common.digest.xml.resource;

import java.io.InputStream;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.util.StringUtils;

final class SystemUriResourceInput implements XMLInputSourceFinder {

    private static final boolean INNER_DEBUG = false;

    @Override
    public final XMLInputSource accept(String uri) {
        InputStream in = null;
        try {
            in = ClassLoader.getSystemResourceAsStream(uri);
            if (in == null) {
                return null;
            }
            return XMLInputSourceContext.create(XMLInputSource.TYPE_SYSTEM_RESOURCE, uri, in);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("load.document.from.system.resource.error", uri), thw);
        } finally {
            ObjectFinalizer.close(in);
        }
        return null;
    }
}
