/*
 * Holds localized message texts per locale and hands out scratch buffers, arrays and collections.
 * When the class is first loaded, it reads resource.xml through the system class loader, parses it
 * into an XmlResourceProviderImpl and registers that provider. registResourceProvider creates one
 * LocaleEntry per locale, fires a locale-create event for each new one, and lets the provider fill
 * it. getBundledMessage looks a template key up in the entry for the calling thread's locale,
 * taken from ThreadAttribute, and fills {…} markers with the arguments, falling back to the key
 * text itself. The get/recycle pairs allocate fresh objects, and the recycle side pools nothing.
 */
package world.dragon.lang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import world.dragon.logging.CommonLogGW;
import world.dragon.template.CommonTemplateUtil;
import world.dragon.util.ArrayMap;
import world.dragon.util.SequenceMap;
import world.dragon.util.StringDigestDelegator;
import world.dragon.util.StringUtils;
import world.dragon.util.xml.XMLBuilderDelegator;
import world.dragon.util.xml.XMLUtil;

public final class ResourceContext
{

    /**
     * Maps a locale name to its LocaleEntry and is shared by every registration and lookup;
     * registration locks on this map.
     */
    private final static ArrayMap<String, ResourceContext.LocaleEntry> providerMap =
        new ArrayMap<String, ResourceContext.LocaleEntry>();

    /**
     * Runs once at class load and catches any Throwable from loading or parsing, so a missing or
     * broken resource.xml leaves the class usable with no bundled locales instead of failing class
     * initialization.
     */
    static
    {
        InputStream in = null;
        try
        {
            in = ClassLoader.getSystemResourceAsStream("resource.xml");
            if(in == null)
            {
                CommonLogGW.warn("resource.xml is not found in system path");
            }
            else
            {
                // getXmlProvider parses the whole stream in its constructor, which is why the
                // stream can be closed in the finally block right after.
                registResourceProvider(getXmlProvider(in));
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            CommonLogGW.error("resource.xml load error",e);
        }
        finally
        {
            ObjectFinalizer.close(in);
        }
    }

    /**
     * Key-to-text table for one locale. Entries are created only by registResourceProvider, which
     * fires the create event before any provider has published into them.
     */
    public final static class LocaleEntry
    {
        final String locale;

        public LocaleEntry(String locale)
        {
            this.locale = locale;
        }

        public String getLocale()
        {
            return locale;
        }

        final HashMap<String, String> hash = new HashMap<String, String>();

        /**
         * Before storing, the value is run through CommonTemplateUtil.getConvertString with this
         * entry's own map of values already registered and the "${" and "}" delimiters, then
         * through StringDigestDelegator.getLineDigestedString. Because that map grows as keys are
         * added, a stored result can depend on the order of regist calls.
         */
        public final void regist(String key, String value)
        {
            String convert = StringDigestDelegator.getLineDigestedString(
                CommonTemplateUtil.getConvertString(value, hash, "${", "}", true));
            hash.put(key, convert);
        }

        /**
         * Returns null for an unknown key, which getBundledMessage treats as a cue to use the key
         * text itself.
         */
        public final String get(String key)
        {
            return hash.get(key);
        }
    }

    /* processor */
    public interface ResourceProvider
    {
        /**
         * Names every locale the provider has data for; if this returns null,
         * registResourceProvider rejects the provider.
         */
        public String[] getLocale();

        /**
         * Called once per locale returned by getLocale, with the shared entry for that locale,
         * which may already hold values from providers registered earlier.
         */
        public void publish(LocaleEntry entry);
    }

    /**
     * Merges a provider's values into the shared per-locale entries. A later provider publishes
     * into the same entries, so its regist call for an existing key replaces the stored text
     * through HashMap.put.
     */
    public final static void registResourceProvider(ResourceProvider provider)
    {
        String[] locales = provider.getLocale();
        if(locales == null)
        {
            // Reports the missing locale list through ExceptionGW.filterMessage, and the return
            // keeps a null array from reaching the loop.
            ExceptionGW.filterMessage(-1, "locale.name.cannot.be.null");
            return;
        }

        /* regist to repository */
        final int length = locales.length;
        // Holding the lock across entry creation, the event and publish keeps two concurrent
        // registrations from creating separate entries for the same locale.
        synchronized(providerMap)
        {
            for(int i = 0; i < length; i++)
            {
                String locale = locales[i];
                ResourceContext.LocaleEntry entry = providerMap.get(locale);
                if(entry == null)
                {
                    entry = new ResourceContext.LocaleEntry(locale);
                    providerMap.put(locale, entry);
                    // Listeners receive the entry while it is still empty; the provider's values
                    // arrive in the publish call that follows.
                    ResourceContextEvent.fireLocaleCreate(locale, entry);
                }
                provider.publish(entry);
            }
        }
    }

    /**
     * Performs the same lookup, passing Constant.BLANK_STRING_ARRAY as the arguments.
     */
    public final static String getBundledMessage(String template)
    {
        return getBundledMessage(template, Constant.BLANK_STRING_ARRAY);
    }

    /**
     * Resolves the thread locale, then that locale's entry, then the stored text for the template.
     * For example, with locale "fr" and no "fr" entry, or no text for the key, the template string
     * itself goes to StringUtils.getSequenceMappedMessage with the arguments; when the entry has
     * the key, its text goes to getMappedMessage instead.
     */
    public final static String getBundledMessage(String template, String... strings)
    {
        final String locale = ThreadAttribute.getLocale();
        ResourceContext.LocaleEntry entry = providerMap.get(locale);
        if(entry == null)
        {
            return StringUtils.getSequenceMappedMessage(template, strings);
        }
        final String source = entry.get(template);
        if(source == null)
        {
            return StringUtils.getSequenceMappedMessage(template, strings);
        }
        else
        {
            return getMappedMessage(source, strings);
        }
    }

    /**
     * With null or empty args the source is returned untouched, so its {…} markers stay literal.
     * Otherwise StringUtils.transferString writes the source into a StringBuffer, filling markers
     * delimited by "{" and "}" from args.
     */
    public final static String getMappedMessage(String source, String... args)
    {
        if(args == null || args.length == 0)
        {
            return source;
        }
        else
        {
            StringBuffer buffer = null;
            try
            {
                buffer = getAppendable();
                StringUtils.transferString(buffer, source, args, "{", "}");
                return buffer.toString();
            }
            catch(IOException e)
            {
                // Rethrows the IOException from the writer as an unchecked exception with the
                // message "convert.error".
                throw new RuntimeException("convert.error", e);
            }
            finally
            {
                // recycleAppendable does nothing; the call only keeps the get/recycle pairing.
                recycleAppendable(buffer);
            }
        }
    }

    public final static SequenceMap getSequenceMap()
    {
        return new ArrayMap();
    }

    public final static void recycleSequenceMap(SequenceMap map)
    {
        /* dont't recycle map */
    }

    public final static List getList()
    {
        return new ArrayList();
    }

    @SuppressWarnings("unused")
    public final static void recycleList(List list)
    {
        if(list == null)
        {
            return;
        }
        /* dont't recycle list */
    }

    @SuppressWarnings("unused")
    public final static ByteArrayInputStream getByteArrayInputStream(byte[] source)
    {
        return (new ByteArrayInputStream(source));
    }

    public final static ByteArrayOutputStream getByteArrayOutputStream()
    {
        return (new ByteArrayOutputStream());
    }

    public final static void recycleByteArrayOutputStream(ByteArrayOutputStream out)
    {
        ObjectFinalizer.close(out);
    }

    /**
     * Returns a new 8096-element buffer on every call, and the caller owns it.
     */
    public final static byte[] getStreamCopyBuffer()
    {
        return new byte[8096];
    }

    /**
     * The size is always a power of two: depth 10 gives 1 << 10 = 1024 elements. Java masks the
     * shift count to five bits, so depth 31 produces a negative size and a
     * NegativeArraySizeException, and depth 32 wraps around to a single element.
     */
    public final static byte[] getByteArray(int depth)
    {
        return new byte[1 << depth];
    }

    /**
     * No-op, because nothing is pooled.
     */
    public final static void recycleByteArray(byte[] array)
    {
    }

    /**
     * Uses the same 1 << depth sizing as getByteArray.
     */
    public final static char[] getCharArray(int depth)
    {
        return new char[1 << depth];
    }

    public final static void recycleCharArray(char[] array)
    {
    }

    /**
     * Uses the same 1 << depth sizing as getByteArray.
     */
    public final static String[] getStringArray(int depth)
    {
        return new String[1 << depth];
    }

    public final static void recycleStringArray(String[] array)
    {
    }

    public final static char[] getReaderCopyBuffer()
    {
        final char[] buffer = new char[1024];
        return buffer;
    }

    @SuppressWarnings("unused")
    public final static void recycleArray(char[] array)
    {
        /* dont'recycle buffer */
    }

    public static StringBuffer getAppendable()
    {
        return new StringBuffer();
    }

    @SuppressWarnings("unused")
    public final static void recycleAppendable(StringBuffer appendable)
    {
        /* dont'recycle buffer */
    }

    /**
     * Uses the same 1 << depth sizing as getByteArray.
     */
    public final static Object[] getObjectArray(int depth)
    {
        return new Object[1 << depth];
    }

    public final static void recycleObjectArray(Object[] array)
    {
    }

    /**
     * Parsing happens in the constructor, so XML and parse errors surface here as the declared
     * Exception rather than later in getLocale or publish.
     */
    public final static ResourceProvider getXmlProvider(InputStream in)
        throws Exception
    {
        return (new XmlResourceProviderImpl(in));
    }

    @SuppressWarnings("unused")
    static final class XmlResourceProviderImpl implements ResourceProvider
    {
        /**
         * Maps each locale to its key-to-text map; it is built once while parsing, then read by
         * getLocale and publish.
         */
        final ArrayMap<String, ArrayMap<String, String>> map =
            new ArrayMap<String, ArrayMap<String, String>>();

        /**
         * Reads "entry" elements placed directly under the root element and under each direct
         * "package" child of the root; package elements nested deeper are never visited.
         */
        XmlResourceProviderImpl(InputStream in)
            throws Exception
        {
            /* parse */
            Document doc = XMLBuilderDelegator.createDocument(in, false);
            Element elm = XMLUtil.getFirstElementFromDocument(doc);

            /* parse root */
            processPackageElement(elm);

            /* parse root-entries */
            Element[] packageElms = XMLUtil.getNamedChildElements(elm, "package");

            /* iterate package element */
            for(int i = 0, length = packageElms.length; i < length; i++)
            {
                Element entry = packageElms[i];
                processPackageElement(entry);
            }
        }

        private final void processPackageElement(Element elm)
        {

            Element[] childElms = XMLUtil.getNamedChildElements(elm, "entry");
            for(int i = 0, length = childElms.length; i < length; i++)
            {
                Element entry = childElms[i];
                processResourceElement(entry);
            }
        }

        /**
         * Each "resource" child contributes the text XMLUtil.getStringValue returns, stored under
         * its locale attribute and the entry's key. For example, an entry with key "greet" holding
         * resources for "en" and "fr" adds "greet" to both the "en" map and the "fr" map.
         */
        private final void processResourceElement(Element entry)
        {
            /* get key from entry */
            final String key = XMLUtil.getAttribute(entry, "key");

            /* find resource */
            Element[] resourceList = XMLUtil.getNamedChildElements(entry, "resource");
            final int size = resourceList.length;
            for(int i = 0; i < size; i++)
            {
                Element resource = resourceList[i];

                /* get locale and data */
                final String locale = XMLUtil.getAttribute(resource, "locale");
                final String value = XMLUtil.getStringValue(resource);

                /* store data to memory */
                ArrayMap<String, String> tmp = map.get(locale);
                // The first resource seen for a locale creates that locale's map.
                if(tmp == null)
                {
                    tmp = new ArrayMap();
                    map.put(locale, tmp);
                }
                tmp.put(key, value);
            }
        }

        public final String[] getLocale()
        {

            return map.getKeyList().toArray(new String[map.size()]);
        }

        /**
         * Registers the pairs in stored order, which matters because regist resolves ${…} against
         * values already in the entry.
         */
        public final void publish(LocaleEntry entry)
        {
            final String name = entry.getLocale();
            ArrayMap<String, String> tmpMap = map.get(name);
            for(int i = 0, length = tmpMap.size(); i < length; i++)
            {
                String key = tmpMap.getKeyByIndex(i);
                String value = tmpMap.getValueByIndex(i);
                entry.regist(key, value);
            }
        }

    }

}
