/*
 * Static entry points that turn XML into objects and objects back into XML, using the shared
 * XMLSerializer and XMLDigestCodecFactory. The loaders build a DOM Document from a class resource,
 * stream, string or URI through XMLInputSourceContext and pass it to the serializer's load or
 * iterate. Failures go to ExceptionGW.filterThrowable, after which the method returns null or a
 * fallback array. Codecs call back into the element helpers here: extractClass resolves a node's
 * Java type, createInializedObjectFromElement builds an instance, getObjectFromElement decodes a
 * child, and appendNamedElement encodes a value as a new child. copy chains serialize and
 * loadFromString to clone an object.
 */
package world.dragon.common.digest.xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.xml.resource.XMLInputSourceContext;
import world.dragon.event.DebugEchoEvent;
import world.dragon.lang.Constant;
import world.dragon.lang.DigestClassLoader;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ReflectUtil;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.util.StringUtils;
import world.dragon.util.TypeConvertUtil;
import world.dragon.util.Utilities;
import world.dragon.util.xml.XMLUtil;
import world.dragon.util.xml.XMLWriter;

public final class XMLSerializerDelegator {

    /**
     * Resolves resourceName relative to clazz, parses it with true as the flag (createFromStream
     * in loadFromStream also gets true; loadFromString and iterateFromStream pass false), and
     * expects one root object. Any Throwable, parse errors included, goes to
     * ExceptionGW.filterThrowable, and if that call returns, the result is null.
     */
    @SuppressWarnings("unchecked")
    public static final <T> T loadFromClassResource(final Class<?> clazz, final String resourceName, final Class<T> rootType) {
        try {
            final Document doc = XMLInputSourceContext.create(clazz, resourceName, true);
            return loadSingleInstance(doc, rootType);
        } catch (final Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("load.single.instance.error"), thw);
            return null;
        }
    }

    /**
     * Same single-instance path as loadFromClassResource, but for a stream the caller has already
     * opened.
     */
    @SuppressWarnings("unchecked")
    public static final <T> T loadFromStream(final InputStream in, final Class<T> rootType) {
        try {
            final Document doc = XMLInputSourceContext.createFromStream(in, true);
            return loadSingleInstance(doc, rootType);
        } catch (final Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("load.single.instance.error"), thw);
            return null;
        }
    }

    /**
     * Parses XML text held in source rather than a resource name; copy relies on this to rebuild
     * an object it has just serialized.
     */
    @SuppressWarnings("unchecked")
    public static final <T> T loadFromString(final String source, final Class<T> rootType) {
        try {
            final Document doc = XMLInputSourceContext.create(source, false);
            return loadSingleInstance(doc, rootType);
        } catch (final Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("load.single.instance.error"), thw);
            return null;
        }
    }

    /**
     * Shared tail of the three loaders. A null Document gives null without reaching the
     * serializer; otherwise the serializer's result is cast to T with no runtime check, so a type
     * mismatch shows up as a ClassCastException where the caller assigns it.
     */
    @SuppressWarnings("unchecked")
    public static final <T> T loadSingleInstance(final Document doc, final Class<T> rootType) {
        if (doc == null)
            return null;
        return (T) XMLSerializer.getSerializer().load(doc, rootType);
    }

    /**
     * Class.getResourceAsStream returns null for a missing resource, and that null is handed to
     * iterateFromStream as is.
     */
    @SuppressWarnings("unchecked")
    public static final <T> T[] iterateFromClassStream(final Class<?> clazz, final String name, final Class<T> rootType) {
        return XMLSerializerDelegator.iterateFromStream(clazz.getResourceAsStream(name), rootType);
    }

    /**
     * Returns every top-level object the serializer yields for rootType. On failure it returns
     * Constant.NULL_SINGLE_ARRAY after filtering, rather than null.
     */
    @SuppressWarnings("unchecked")
    public static final <T> T[] iterateFromStream(final InputStream in, final Class<T> rootType) {
        try {
            final Document doc = XMLInputSourceContext.createFromStream(in, false);
            return (T[]) XMLSerializer.getSerializer().iterate(doc, rootType);
        } catch (final Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("stream.instance.load.error"), thw);
            return (T[]) Constant.NULL_SINGLE_ARRAY;
        }
    }

    /**
     * Tries name first as a class name: loads it through the DigestClassLoader, creates it with
     * the no-arg newInstance and converts it to type. If any of that throws, name is used instead
     * as the URI of an XML document that must decode to exactly one object.
     */
    @SuppressWarnings("unchecked")
    public static final <T> T loadInstanceByName(final String name, final Class<T> type) {
        try {
            final Object obj = DigestClassLoader.getClassloader().loadClass(name).newInstance();
            return Utilities.convert(obj, type);
        } catch (final Throwable thw) {
            // A failed class lookup is expected when name is a URI, so it is only echoed as a
            // debug event and the method falls through to the document path.
            if (DebugEchoEvent.isEnable())
                DebugEchoEvent.fire(ResourceContext.getBundledMessage("class.instance.lookup.fail", name));
        }
        final Document nodes = XMLInputSourceContext.createFromUri(name, true);
        // A URI that yields no document ends the lookup with null.
        if (nodes == null) {
            if (DebugEchoEvent.isEnable())
                DebugEchoEvent.fire(ResourceContext.getBundledMessage("key.resource.empty", name));
            return null;
        }
        Object[] objs = null;
        try {
            objs = XMLSerializer.getSerializer().iterate(nodes, type);
            // Both zero objects and more than one are rejected with null. For example, a document
            // yielding three objects fires the too-many event with the count "3".
            if (objs == null || objs.length == 0) {
                if (DebugEchoEvent.isEnable())
                    DebugEchoEvent.fire(ResourceContext.getBundledMessage("key.resource.do.not.contain.runtime", name));
                return null;
            } else if (objs.length != 1) {
                if (DebugEchoEvent.isEnable())
                    DebugEchoEvent.fire(ResourceContext.getBundledMessage("key.resource.contain.too.many.runtime", name, String.valueOf(objs.length)));
                return null;
            }
            return Utilities.convert(objs[0], type);
        } catch (final Throwable thw) {
            ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("iterate.error"), thw);
            return null;
        }
    }

    /**
     * Resolves a node's Java type in two steps. An explicit clazz attribute wins and is loaded as
     * a shared class; otherwise the tag name is looked up in the alias map the current thread
     * holds under THREAD_KEY_ALIAS_MAP. For example, <user clazz="a.b.User"> loads a.b.User, while
     * a bare <user> resolves only if the thread's map has a user entry. When neither applies, the
     * node's XML goes into the filtered message and the result is null.
     */
    @SuppressWarnings("unchecked")
    public static final Class<?> extractClass(final Node node) {
        final String className = XMLUtil.getAttribute(node, "clazz");
        if (className != null)
            return DigestClassLoader.loadSharedClass(className);
        // The alias map is a per-thread attribute and may be absent, hence the null check before
        // the lookup.
        final Map<String, Class<?>> namedMap = (Map<String, Class<?>>) ThreadAttribute.<Map>getTypedAttribute(XMLDigestConstants.THREAD_KEY_ALIAS_MAP, Map.class);
        if (namedMap != null) {
            final String nodeName = node.getNodeName();
            final Class<?> clazz = namedMap.get(nodeName);
            if (clazz != null)
                return clazz;
        }
        ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("missing.class.index.attribute", XMLWriter.toString(node)));
        return null;
    }

    /**
     * Produces a value of targetClass from elm. The element itself is returned when it already
     * satisfies targetClass; otherwise the codec factory decodes it with parent as context, and a
     * result that is not already a targetClass instance goes through TypeConvertUtil.
     */
    public static final Object getObjectFromElement(final Element elm, final Class<?> targetClass, final Object parent) throws XMLDigestFailException {
        if (elm == null)
            return null;
        // Excluding Object.class makes a request for Object decode the element instead of handing
        // back the raw DOM node, which every Element would otherwise satisfy.
        if (targetClass != Object.class && targetClass.isInstance(elm))
            return elm;
        final Object obj = XMLDigestCodecFactory.getFactory().decode(parent, elm);
        if (targetClass.isInstance(obj))
            return obj;
        // TypeConvertUtil reports a failed conversion by returning a Throwable rather than
        // throwing it, so the result is checked and wrapped in an XMLDigestFailException with code
        // 3.
        final Object convert = TypeConvertUtil.getParamValueBaseOnType(targetClass, obj);
        if (convert instanceof Throwable)
            throw new XMLDigestFailException(3, StringUtils.getSequenceMappedMessage("invalid.load.object.type", obj.getClass().getName(), targetClass.getName()),
                (Throwable) convert);
        return convert;
    }

    /**
     * Builds an instance of type from elm. Without a constructor child, ReflectUtil.newInstance is
     * used. With one, each args child under it is decoded as an argument, and the public
     * constructor whose parameter types exactly match the collected classes is invoked.
     */
    public static final Object createInializedObjectFromElement(final Class<?> type, final Element elm) throws XMLDigestFailException {
        final Element conElm = XMLUtil.getFirstNamedElement(elm, "constructor");
        if (conElm == null) {
            try {
                return ReflectUtil.newInstance(type);
            } catch (final Throwable thw) {
                ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("create.default.instance.fail", type.getName()), thw);
                return null;
            }
        } else {
            // The list comes from a pool in ResourceContext. It is declared outside the try so
            // that finally can return it even when decoding or construction throws.
            List<Element> list = null;
            Object[] args = null;
            Class<?>[] types = null;
            try {
                list = ResourceContext.getList();
                XMLUtil.extractChildElement(conElm, "args", list);
                args = new Object[list.size()];
                types = new Class<?>[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    // argument type
                    final Element argElm = list.get(i);
                    args[i] = XMLDigestCodecFactory.getFactory().decode(null, argElm);
                    // A type attribute names the parameter class and the decoded value is
                    // converted to it. Without the attribute, the value's runtime class is used,
                    // and since getConstructor matches exactly, a decoded Integer then matches
                    // only a constructor declared with Integer, not int.
                    final String sTypeClassName = XMLUtil.getAttribute(argElm, "type");
                    if (sTypeClassName != null) {
                        // try to convert the load value to object type when necessary
                        types[i] = TypeConvertUtil.getPrimitiveClassType(sTypeClassName);
                        final Object tmp = TypeConvertUtil.getParamValueBaseOnType(types[i], args[i]);
                        // The conversion failure comes back as a returned Throwable; rethrowing it
                        // sends it to the catch below like any other failure.
                        if (tmp instanceof Throwable)
                            throw (Throwable) tmp;
                        args[i] = tmp;
                    } else
                        types[i] = args[i].getClass();
                }
                @SuppressWarnings("unchecked")
                final Constructor constructor = type.getConstructor(types);
                if (constructor == null) {
                    ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("element.based.constructor.not.found", type.getName()));
                    return null;
                }
                return constructor.newInstance(args);
            } catch (final Throwable thw) {
                // Every failure here, including a rethrown conversion error, goes to
                // XMLDigestFailException.filter with code 3; if that returns, the result is null.
                XMLDigestFailException.filter(3, "", thw);
                return null;
            } finally {
                ResourceContext.recycleList(list);
            }
        }
    }

    /**
     * Serializes target under a root named nodeName into a pooled byte buffer, then decodes the
     * bytes with the same charset, so the encoding used for writing and reading always agrees.
     * Unlike the loaders, exceptions propagate to the caller; the buffer goes to
     * ObjectFinalizer.close on both paths.
     */
    public static final String getDigestXML(final Object target, final String nodeName, final String charset) throws Exception {
        ByteArrayOutputStream out = null;
        try {
            out = ResourceContext.getByteArrayOutputStream();
            XMLSerializer.getSerializer().serialize(target, out, nodeName, charset);
            return out.toString(charset);
        } finally {
            ObjectFinalizer.close(out);
        }
    }

    /**
     * Writes the serialized object straight to file through a FileOutputStream, which creates the
     * file or truncates an existing one.
     */
    public static final void serializeToFile(final Object targetObject, final File file, final String nodeName, final String charset) throws Exception {
        // A null file is reported through filterMessage, and the method returns without writing.
        if (file == null) {
            ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("store.file.cannot.be.null"));
            return;
        }
        if (file.exists() && !file.canWrite())
            ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("store.file.cannot.write", file.getName()));
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            XMLSerializer.getSerializer().serialize(targetObject, out, nodeName, charset);
        } finally {
            ObjectFinalizer.close(out);
        }
    }

    /**
     * Creates a child called name in elm's owner document, lets the codec factory encode obj into
     * it, then attaches it to elm and returns it. Because encoding happens before appendChild, an
     * XMLDigestFailException from encode leaves elm without the partly filled child.
     */
    public static final Element appendNamedElement(final Element elm, final String name, final Object obj) throws XMLDigestFailException {
        final Document doc = elm.getOwnerDocument();
        Element hash = null;
        try {
            hash = doc.createElement(name);
        } catch (final Throwable thw) {
            thw.printStackTrace();
            return hash;
        }
        XMLDigestCodecFactory.getFactory().encode(hash, obj);
        elm.appendChild(hash);
        return hash;
    }

    /**
     * Clones obj by a round trip: it serializes obj under the root "copy" in
     * Constant.FILE_ENCODING, reads the text back with the same encoding, and loads it as Object.
     * The clone's class therefore comes from what the serializer wrote, and only state that the
     * codecs encode is carried over. Any failure is filtered and gives null.
     */
    public static final Object copy(final Object obj) {
        ByteArrayOutputStream out = null;
        try {
            out = ResourceContext.getByteArrayOutputStream();
            XMLSerializer.getSerializer().serialize(obj, out, "copy", Constant.FILE_ENCODING);
            final String source = out.toString(Constant.FILE_ENCODING);
            return XMLSerializerDelegator.loadFromString(source, Object.class);
        } catch (final Throwable thw) {
            ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("object.copy.error", String.valueOf(obj)), thw);
            return null;
        } finally {
            ObjectFinalizer.close(out);
        }
    }
}
