/*
 * Static entry points that build a DOM Document from raw text, a class resource, a file, a URL, a
 * stream, or a uri. The stream-based entries read the whole body into a String through create(int,
 * String, InputStream). Every source built here therefore goes through XMLInputSource's raw-text
 * constructor and its template conversion before createDocument parses it. createFromUri asks the
 * registered finders in turn and parses the first source any of them returns.
 */
package world.dragon.common.digest.xml.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.w3c.dom.Document;

import world.dragon.event.DebugEchoEvent;
import world.dragon.io.LocalFileValidator;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.xml.XMLUtil;

public final class XMLInputSourceContext {

    private static final boolean INNER_DEBUG = false;

    /**
     * 如果有可能的话进行格式修正
     * @param raw String
     * @return String
     */
    public static final String regulate(String raw) {
        // Parses without check and serialises the result back as utf-8. If parsing gives null or
        // anything throws, the input is returned unchanged.
        try {
            Document doc = XMLInputSourceContext.create(raw, false);
            if (doc == null) {
                return raw;
            }
            String convert = XMLUtil.getDocumentToString(doc, "utf-8", false);
            return convert;
        } catch (Throwable thw) {
            return raw;
        }
    }

    public static final Document create(String raw, boolean check) throws Exception {
        return new XMLInputSource(XMLInputSource.TYPE_RAW_RESOURCE, null, raw).createDocument(check);
    }

    public static final Document create(Class clazz, String resourceName, boolean check) {
        InputStream in = null;
        try {
            in = clazz.getResourceAsStream(resourceName);
            if (in == null) {
                return null;
            }
            return XMLInputSourceContext.create(XMLInputSource.TYPE_CLASS_RESOURCE, resourceName + "@" + clazz.getName(), in).createDocument(check);
        } finally {
            ObjectFinalizer.close(in);
        }
    }

    public static final Document create(File file, String charset, boolean check) {
        LocalFileValidator.validateFileStatus(file, 13);
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // A missing file surfaces as a RuntimeException naming the absolute path. Parse
            // failures are handled inside createDocument.
            return XMLInputSourceContext.create(XMLInputSource.TYPE_LOCALFILE_RESOURCE, file.getAbsolutePath(), in).createDocument(check);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(ResourceContext.getBundledMessage("create.document.from.local.file.error", file.getAbsolutePath()), e);
        } finally {
            ObjectFinalizer.close(in);
        }
    }

    /**
     * Failures from openStream propagate to the caller, and the stream is closed once its body is
     * read.
     */
    public static final Document create(URL url, boolean check) throws Exception {
        InputStream in = null;
        try {
            in = url.openStream();
            return XMLInputSourceContext.create(XMLInputSource.TYPE_URL_RESOURCE, url.toString(), in).createDocument(check);
        } finally {
            ObjectFinalizer.close(in);
        }
    }

    /**
     * This method never closes in itself, so the caller keeps ownership of the stream.
     */
    public static final Document createFromStream(InputStream in, boolean check) {
        return XMLInputSourceContext.create(XMLInputSource.TYPE_STREAM_RESOURCE, "stream.direct", in).createDocument(check);
    }

    /**
     * Finders are asked in list order and the first non-null source wins. Later finders are then
     * never consulted, even if that parse fails and returns null.
     */
    public static final Document createFromUri(String uri, boolean check) {
        ArrayList<XMLInputSourceFinder> array = XMLInputSourceContext.source;
        int length = array.size();
        for (int i = 0; i < length; i++) {
            XMLInputSourceFinder input = array.get(i);
            XMLInputSource copy = input.accept(uri);
            if (copy != null) {
                return copy.createDocument(check);
            }
        }
        // If no finder accepts the uri, the result is null. The debug event fires only while echo
        // is enabled.
        if (DebugEchoEvent.isEnable()) {
            DebugEchoEvent.fire(ResourceContext.getBundledMessage("cannot.find.uri.resource", uri));
        }
        return null;
    }

    /**
     * Reads the whole body into a String. Here type and uri only label the source in messages.
     */
    public static final XMLInputSource create(int type, String uri, InputStream in) {
        return new XMLInputSource(type, uri, XMLUtil.readXmlBodyFromStream(in));
    }

    /**
     * Filled once during static initialisation and only read afterwards. Order decides precedence:
     * a dotted name such as "a.b.conf" is first tried as "a/b/conf.xml" on the class path, then as
     * a file path. Raw XML text is tried last.
     */
    private static final ArrayList<XMLInputSourceFinder> source = new ArrayList<XMLInputSourceFinder>();

    static {
        XMLInputSourceContext.source.add(new ClassUriResourceInput());
        XMLInputSourceContext.source.add(new LocalFileResourceInput());
        XMLInputSourceContext.source.add(new ServiceResourceInput());
        XMLInputSourceContext.source.add(new SystemUriResourceInput());
        XMLInputSourceContext.source.add(new RawContentResourceInput());
    }

}
