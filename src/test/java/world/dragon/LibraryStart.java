package world.dragon;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Manifest;

import world.dragon.lang.ClassFinder;
import world.dragon.lang.ManifestUtil;

/**
 * Starts the library the way a user does: reads META-INF/MANIFEST.MF from the classpath and runs
 * ManifestUtil.loadInitializeClasses once per JVM.
 */
public final class LibraryStart {
	/**
	 * Guarded by the class lock in start(). It is set only after loading returns, so a start that
	 * throws is tried again on the next call.
	 */
	private static boolean started = false;

	public static final ClassFinder CLASS_FINDER = new ClassFinder() {
		public Class loadClass(String name) throws ClassNotFoundException {
			return Class.forName(name);
		}
	};

	private LibraryStart() {
	}

	public static final synchronized void start() throws IOException {
		if (started) {
			return;
		}
		ManifestUtil.loadInitializeClasses(readManifest(), CLASS_FINDER, null);
		started = true;
	}

	/** The library's own manifest: the one that stands where ManifestUtil was loaded from. */
	public static final Manifest readManifest() throws IOException {
		// The code location that holds ManifestUtil. A manifest is chosen by its URL containing
		// this string.
		String home = ManifestUtil.class.getProtectionDomain().getCodeSource().getLocation().toString();
		URL url = null;
		for (Enumeration<URL> e = LibraryStart.class.getClassLoader().getResources("META-INF/MANIFEST.MF"); e.hasMoreElements();) {
			URL elm = e.nextElement();
			// When several manifests match, the last one found wins. When none match, url stays
			// null and openStream throws NullPointerException.
			if (elm.toString().contains(home)) {
				url = elm;
			}
		}
		InputStream in = url.openStream();
		// The stream is closed even when the manifest fails to parse.
		try {
			return new Manifest(in);
		} finally {
			in.close();
		}
	}
}
