/*
 * Boots the application from XML or INI descriptions. A boot file or class resource is dispatched
 * by its suffix: an XML boot file lists LoadEntry elements and an INI file lists entries, and each
 * entry's URI is parsed into a Document and handed to the shared XMLSerializer. For each entry,
 * its attribute or map is installed with XMLDigestCodec.assignDigestEnvMapping and removed in a
 * finally block, so the mapping holds only while that entry's document is iterated. The skip flag
 * decides whether a failing entry is logged and passed over or rethrown.
 */
package world.dragon.digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.w3c.dom.Document;

import world.dragon.common.digest.xml.XMLDigestCodec;
import world.dragon.common.digest.xml.XMLSerializer;
import world.dragon.common.digest.xml.resource.XMLInputSourceContext;
import world.dragon.io.IOUtil;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.CommonConfigure;
import world.dragon.util.INIEntry;
import world.dragon.util.INIParseInfo;
import world.dragon.util.LoadEntry;
import world.dragon.util.StringUtils;

/**
 * Xmlダイジェストによるリソースロード
 */
public final class XMLResourceLoader {

	/** debug mode */
	private static final boolean INNER_DEBUG = false;

	/** 
	 * Xmlファイル、またはiniファイルをロードする。
	 * @param file file path.
	 * @param charset iniファイルのエンコード
	 * @param skip error skip mode.
	 */
	public static final void bootInitialize(File file, String charset, boolean skip) throws Throwable {
		FileInputStream in = null;
		try {
		    in = new FileInputStream(file);
	        // Dispatch is by file-name suffix only; a name ending in neither .xml nor .ini goes to
	        // ExceptionGW with the file name.
	        if (file.getName().endsWith(".xml")) {
	            bootInitializeXML(in, skip);
	        } else if (file.getName().endsWith(".ini")) {
	            XMLResourceLoader.loadInitialFile(in, charset, skip);
	        } else {
	            ExceptionGW.filterMessage(131071,
	                    ResourceContext.getBundledMessage("invalid.boot.info.file", file.getName()));
	        }
		} finally {
		    // The stream is opened before the suffix check, so it is closed here on every path,
		    // including an unsupported name.
		    ObjectFinalizer.close(in);
		}
	}

    /** 
	 * Xmlリソースファイル、またはiniリソースファイルをロードする。
	 * @param clazz the target class
	 * @param resourceName the resource name for loading.
	 * @param charset iniファイルのエンコード
	 * @param skip error skip mode.
	 */
	public static final void bootInitialize(Class clazz, String resourceName, String charset, boolean skip) throws Throwable {
		InputStream in = null;
		try {
			in = clazz.getResourceAsStream(resourceName);
			// A missing resource is not treated as an error: the method returns without loading
			// anything.
			if(in == null) {
				return;
			}
            if (resourceName.endsWith(".ini")) {
                XMLResourceLoader.loadInitialFile(in, charset, skip);
            } else if (resourceName.endsWith(".xml")) {
                XMLResourceLoader.bootInitializeXML(in, skip);
            } else {
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("invalid.resource.name", resourceName));
            }
        } catch (Throwable thw) {
            // Every failure is logged as fatal and passed to ExceptionGW with the resource name,
            // including failures rethrown by entry loading when skip is false.
            CommonLogGW.fatal("boot.fail", thw);
            ExceptionGW.filterThrowable(327679, ResourceContext.getBundledMessage("load.fail", resourceName), thw);
        } finally {
			ObjectFinalizer.close(in);
		}
	}

    /** 
	 * Xmlファイルをロードして、サービスエントリを生成する。
	 * @param file file path.
	 * @param classLoader class loader.
	 * @param skip error skip mode.
	 */
	public static final void loadService(File file, ClassLoader classLoader, boolean skip) {
		try {
	        // The file is decoded with Constant.FILE_ENCODING, and its whole content is iterated
	        // directly by the shared serializer.
	        XMLSerializer.getSerializer().iterate(XMLInputSourceContext.create(file, Constant.FILE_ENCODING, false));
		} catch (Throwable thw) {
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
                    "static.file.instance.load.error", file.getName()), thw);
		}
	}

	/** 
	 * Xmlリソースをロードして、サービスエントリを生成する。
	 * @param clazz the target class
	 * @param resourceName the resource name for loading.
	 * @param skip error skip mode.
	 */
	public static final void loadService(Class clazz, String resourceName, boolean skip) {
		try {
	        XMLSerializer.getSerializer().iterate(XMLInputSourceContext.create(clazz, resourceName, false));
		} catch (Throwable thw) {
            // The error message carries both the class name and the resource name so that the
            // failing lookup can be identified.
            ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
                    "static.file.instance.load.error", 
                    clazz.getName(), 
                    resourceName), thw);
		}
	}

	/**
	 * Load Initialize file.
	 */
	public static final List<INIEntry> loadInitialFile(Class base, String resourceName, String charset, boolean skip) throws Throwable {
		InputStream in = null;
		try {
			in = base.getResourceAsStream(resourceName);
			// Returns null rather than an empty list when the resource cannot be found, so callers
			// must check for null.
			if(in == null) {
				return null;
			}
			// The stream opened here is closed in the finally block after the stream overload has
			// finished with it.
			return loadInitialFile(in, charset, skip);
		} catch (Throwable thw) {
		    CommonLogGW.fatal("boot.fail", thw);
            ExceptionGW.filterThrowable(327679, ResourceContext.getBundledMessage("load.fail", resourceName), thw);
            return null;
		} finally {
			ObjectFinalizer.close(in);
		}
	}
	
	/**
	 * Load Initialize file.
	 */
	@SuppressWarnings("unchecked")
	public static final List<INIEntry> loadInitialFile(InputStream in, String charset, boolean skip) throws Throwable {
        // The whole stream is read into a string before parsing, and CommonConfigure's property
        // map is passed to the INI parser.
        String contents = IOUtil.readFullyString(in, charset);
        INIParseInfo result = INIParseInfo.parse(contents, CommonConfigure.getPropertyMap(), null);
        List<INIEntry> list = result.getEntry();
        int length = list.size();
        // Entries are processed in list order, and each result array is stored back on its entry
        // with setInstance, so the returned list carries the loaded objects.
        for (int i = 0; i < length; i++) {
            INIEntry entry = list.get(i);
            
            CommonLogGW.debug(ResourceContext.getBundledMessage("boot.element.load", entry.getUri()));
            
            Object mapping = entry.getMap();
            try {
                XMLDigestCodec.assignDigestEnvMapping(mapping);
                Document doc = XMLInputSourceContext.createFromUri(entry.getUri(), false);
                // An entry whose URI yields no document is logged at info level and left without
                // an instance; continue still passes through finally, so its mapping is removed.
                if(doc == null) {
                    CommonLogGW.info(ResourceContext.getBundledMessage("boot.element.load.skip.target.empty", entry.getUri()));
                    continue;
                }

                Object[] obj = XMLSerializer.getSerializer().iterate(doc);
                entry.setInstance(obj);
            } catch (Throwable thw) {
                // With skip false, the first failure is rethrown and later entries are never
                // loaded; with skip true, it is logged and the loop moves to the next entry.
                if (!skip) {
                    throw thw;
                }
                CommonLogGW.fatal("boot.fail", thw);
            } finally {
                XMLDigestCodec.removeDigestEnvMapping(mapping);
            }
            
        }
        return list;
	}

    /**
     * Reads the boot XML as LoadEntry objects, then loads each entry's document in order under
     * that entry's attribute mapping; unlike the INI path, the iterate result is not kept.
     */
    public static final void bootInitializeXML(InputStream in, boolean skip) throws Throwable {
        Object[] entries = XMLSerializer.getSerializer().iterate(
                XMLInputSourceContext.createFromStream(in, false),
                LoadEntry.class);
        // A null result means the boot description could not be read; the result goes to
        // ExceptionGW and, if that call returns, nothing is loaded.
        if (entries == null) {
            ExceptionGW.filterMessage(327679, ResourceContext.getBundledMessage("read.load.entry.fail"));
            return;
        }

        int length = entries.length;
        for (int i = 0; i < length; i++) {
            Object obj = entries[i];
            // Null elements and elements of other types are logged, with their index or class
            // name, and skipped instead of stopping the boot.
            if (obj == null) {
                CommonLogGW.warn(ResourceContext.getBundledMessage("target.entry.is.null", String.valueOf(i)));
                continue;
            } else if (!(obj instanceof LoadEntry)) {
            	CommonLogGW.warn(ResourceContext.getBundledMessage(
						"target.entry.is.invalid.entry.type",
						obj.getClass().getName()));
                continue;
            }
            LoadEntry entry = (LoadEntry) obj;
            Object mapping = entry.getAttribute();
            try {
                XMLDigestCodec.assignDigestEnvMapping(mapping);
                Document doc = XMLInputSourceContext.createFromUri(entry.getUri(), false);
                if(doc == null) {
                    // Here an empty target is logged as a warning, while the INI path logs it only
                    // as info.
                    CommonLogGW.warn(ResourceContext.getBundledMessage("boot.element.load.skip.target.empty", entry.getUri()));
                    continue;
                }
                XMLSerializer.getSerializer().iterate(doc);
            } catch (Throwable thw) {
                if (!skip) {
                    throw thw;
                }
                CommonLogGW.fatal("boot.fail", thw);
            } finally {
                XMLDigestCodec.removeDigestEnvMapping(mapping);
            }
        }
    }

}
