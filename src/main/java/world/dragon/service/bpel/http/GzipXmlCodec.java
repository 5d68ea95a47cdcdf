/*
 * Converts a call argument to XML and reads a reply back for HTTP invocation, with or without
 * gzip. Two shared instances exist, one compressed and one plain, and each fixes its header set in
 * the constructor. encode writes the XML under the root name "param" in UTF-8. decode reads no
 * more than the given length and returns either the loaded object or the error it caught.
 */
package world.dragon.service.bpel.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import world.dragon.common.digest.xml.XMLSerializer;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.io.OutputStreamDelegator;
import world.dragon.io.SizeLimitInputStream;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.util.ArrayMap;
import world.dragon.util.http.HttpInvokeCodec;

public final class GzipXmlCodec
        implements HttpInvokeCodec {

    public static final GzipXmlCodec COMPRESSED_CODEC = new GzipXmlCodec(true);

    public static final GzipXmlCodec PLAIN_CODEC = new GzipXmlCodec(false);

    /**
     * Picks the gzip path in both encode and decode.
     */
    final boolean compress;

    /**
     * Mutable backing map, filled only in the constructor.
     */
    final Map<String, String> header = new ArrayMap<String, String>();

    /**
     * Read-only view of header, handed out by getHeaderMap so callers cannot change the shared
     * instances.
     */
    final Map<String, String> headerMap;

    private GzipXmlCodec(boolean compressed) {
        super();
        compress = compressed;
        header.put("Accept", "application/xml");
        // The plain instance advertises deflate but sends no Content-Encoding header.
        header.put("Accept-Encoding", compressed ? "gzip" : "deflate");
        header.put("Accept-Charset", "utf-8");
        if (compressed) {
            header.put("Content-Encoding", "gzip");
        }
        headerMap = Collections.unmodifiableMap(header);
    }

    public String getTargetContentType() {
        return "application/xml";
    }

    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public final void encode(Object arg, OutputStream out) {
        OutputStreamDelegator delegator = new OutputStreamDelegator(out);
        GZIPOutputStream gzip = null;
        try {
            if (compress) {
                gzip = new GZIPOutputStream(delegator);
                XMLSerializer.getSerializer().serialize(arg, gzip, "param", "utf-8");
                // finish writes the gzip trailer; without it the receiver gets a truncated stream
                // even after flush.
                gzip.finish();
            } else {
                XMLSerializer.getSerializer().serialize(arg, delegator, "param", "utf-8");
            }
            delegator.flush();
        } catch (Throwable e) {
            // errors during encoding are ignored
            return;
        } finally {
            ObjectFinalizer.close(gzip);
        }
    }

    public final Object decode(InputStream in, long length) {
        InputStream stream = null;
        GZIPInputStream gzip = null;
        try {
            // Caps the bytes read from the connection at length.
            stream = new SizeLimitInputStream(in, length);
            if (compress) {
                gzip = new GZIPInputStream(stream);
                // Nulled so that finally closes only gzip; closing a GZIPInputStream also closes
                // the stream it wraps.
                stream = null;
                return XMLSerializerDelegator.loadFromStream(gzip, Object.class);
            }
            return XMLSerializerDelegator.loadFromStream(stream, Object.class);
        } catch (Throwable e) {
            // Failures come back as the returned object rather than being thrown, so callers must
            // test the result for a Throwable.
            return e;
        } finally {
            ObjectFinalizer.close(gzip);
            ObjectFinalizer.close(stream);
        }
    }

}
