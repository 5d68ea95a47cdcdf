/*
 * Treats the uri as a file system path and loads that file into an XMLInputSource through
 * XMLInputSourceContext.create. Returns null when the path can't be read as a plain file, so
 * createFromUri moves on to the next finder.
 */
package world.dragon.common.digest.xml.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.util.StringUtils;

final class LocalFileResourceInput implements XMLInputSourceFinder {

    private static final boolean INNER_DEBUG = false;

    @Override
    public final XMLInputSource accept(String uri) {
        File contextFile = new File(uri);
        // These checks return null without throwing for a missing path, a directory or an
        // unreadable file. Only failures while opening or reading reach the catch block.
        if ((!contextFile.exists()) || (contextFile.isDirectory()) || (!contextFile.canRead())) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(contextFile);
            return XMLInputSourceContext.create(XMLInputSource.TYPE_LOCALFILE_RESOURCE, uri, in);
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("load.document.from.local.file.error", uri), thw);
        } finally {
            // The file stream is closed after create has copied its body into a String.
            ObjectFinalizer.close(in);
        }
        return null;
    }
}
