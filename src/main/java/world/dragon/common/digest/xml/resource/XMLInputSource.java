/*
 * Wraps XML text or bytes in a SAX InputSource tagged with a numeric origin type and a uri. It
 * parses itself into a DOM Document with a shared DocumentBuilder, and it registers itself as that
 * builder's error handler. Warnings and errors are therefore logged with this source's description
 * and parse location. Type names for descriptions come from a ClassConstantsMap built over the
 * TYPE_ constants. The raw-text constructor may first rewrite the text with a template processor,
 * using the digest environment mapping.
 */
package world.dragon.common.digest.xml.resource;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import world.dragon.common.digest.xml.XMLDigestCodec;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.template.TemplateProcessorFactory;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.CommonConfigure;
import world.dragon.util.StringUtils;
import world.dragon.util.xml.XMLBuilderDelegator;

public final class XMLInputSource extends InputSource implements ErrorHandler, Closeable {

    private static final boolean INNER_DEBUG = false;

    public static final String DOCUMENT_SOURCE_DATA_INDEX = "~input~source~";

    public static final int TYPE_SERVICE_RESOURCE = 0;

    public static final int TYPE_CLASS_RESOURCE = 1;

    public static final int TYPE_LOCALFILE_RESOURCE = 2;

    public static final int TYPE_SYSTEM_RESOURCE = 3;

    public static final int TYPE_RAW_RESOURCE = 4;

    public static final int TYPE_STREAM_RESOURCE = 5;

    public static final int TYPE_URL_RESOURCE = 6;

    /**
     * Built from the TYPE_ constants in the static block. getTypeName does a reverse lookup from a
     * value to its constant's key, which relies on the constants having distinct values.
     */
    private static final ClassConstantsMap TYPE_MAP;

    final int type;

    final String uri;

    /**
     * Fixed at construction as type name, colon, uri. A null uri, as raw sources pass, prints as
     * "null" through String.valueOf.
     */
    final String desc;

    static {
        // Registers the echo switch with default "false". The raw-text constructor reads it on
        // every construction.
        CommonConfigure.regist("echo.xml.input.source", "false", "echo.xml.input.source.desc");
        TYPE_MAP = new ClassConstantsMap(XMLInputSource.class, "TYPE_");
    }

    public static final String getTypeName(long type) {
        return (String) TYPE_MAP.getMap().getKey(type);
    }

    private XMLInputSource(int type, String uri) {
        this.type = type;
        this.uri = uri;
        this.desc = XMLInputSource.getTypeName(type) + ":" + String.valueOf(uri);
    }

    /**
     * When XMLDigestCodec reports a mapping, the text is run through the template processor with
     * Constant.XML_ENCODING before parsing. With no mapping, the text is parsed exactly as given.
     */
    public XMLInputSource(int type, String uri, String raw) {
        this(type, uri);

        Object mapping = XMLDigestCodec.getDigestEnvMapping();
        String convert = (mapping == null) ? raw : TemplateProcessorFactory.getFactory().convert(raw, Constant.XML_ENCODING, mapping);
        // The flag is read per instance, so changing the setting affects later sources. When set,
        // it prints the original and converted text to standard output.
        boolean ECHO = CommonConfigure.getBoolean("echo.xml.input.source");
        if (ECHO) {
            System.out.println("++++++++++++++++++ ORG ++++++++++++++++++++");
            System.out.println(raw);
            System.out.println("++++++++++++++++++ CONVERT ++++++++++++++++++++");
            System.out.println(convert);
        }
        super.setCharacterStream(new StringReader(convert));
    }

    /**
     * Stores the stream as the byte stream with no template conversion. close() below does
     * nothing, so this class never releases that stream; the caller must.
     */
    public XMLInputSource(int type, String uri, InputStream in) {
        this(type, uri);
        super.setByteStream(in);
    }

    /**
     * check picks the builder from getCheckDocumentBuilder instead of getNoneCheckDocumentBuilder.
     * A source can be parsed only once, since parsing consumes its reader or stream. Any throwable
     * goes to filterThrowable, tagged with this source's description, and null is returned if that
     * call returns.
     */
    final Document createDocument(boolean check) {
        Document doc = null;
        try {
            DocumentBuilder builder = check ? XMLBuilderDelegator.getCheckDocumentBuilder() : XMLBuilderDelegator.getNoneCheckDocumentBuilder();
            // The builder is shared, so the lock spans both setting the handler and parsing.
            // Without it, another thread could swap the handler in mid-parse and log under the
            // wrong source.
            synchronized (builder) {
                builder.setErrorHandler(this);
                doc = builder.parse(this);
            }
            return doc;
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("xml.parse.error", this.toString()), thw);
            return null;
        } finally {
            // close() below is empty, so this call releases neither the reader nor the byte
            // stream.
            ObjectFinalizer.close(this);
        }
    }

    @Override
    public void close() throws IOException {
        /* 什么也不需要做 */
    }

    public final int getType() {
        return type;
    }

    @Override
    public String toString() {
        return desc;
    }

    /**
     * None of the three handlers rethrows, so they only log. Whether parsing goes on after an
     * error is left to the parser.
     */
    @Override
    public void warning(SAXParseException ex) throws SAXException {
        CommonLogGW.warn(ResourceContext.getBundledMessage("xml.parse.warning", this.toString(), getLocationString(ex), ex.getMessage()));
    }

    @Override
    public void error(SAXParseException ex) throws SAXException {
        CommonLogGW.error(ResourceContext.getBundledMessage("xml.parse.error", this.toString(), getLocationString(ex), ex.getMessage()), ex);
    }

    @Override
    public void fatalError(SAXParseException ex) throws SAXException {
        CommonLogGW.error(ResourceContext.getBundledMessage("xml.parse.fatal", this.toString(), getLocationString(ex), ex.getMessage()), ex);
    }

    private String getLocationString(SAXParseException ex) {
        StringBuffer str = new StringBuffer();
        String systemId = ex.getSystemId();
        if (systemId != null) {
            int index = systemId.lastIndexOf('/');
            if (index != -1) {
                systemId = systemId.substring(index + 1);
            }
            str.append(systemId);
        }
        str.append(':');
        str.append(ex.getLineNumber());
        str.append(':');
        str.append(ex.getColumnNumber());
        return str.toString();
    }

    public final void handle(short operation, String key, Object data, Node src, Node dst) {/* 这里什么也不需要做 */ }

}
