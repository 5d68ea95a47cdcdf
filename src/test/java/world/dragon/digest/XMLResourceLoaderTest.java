/*
 * Tests the boot loaders of XMLResourceLoader. A boot file lists entry files, either as XML
 * LoadEntry elements or as INI lines where @path names a file and key=value lines give attributes
 * that fill the ${who} placeholder. Entry's validation method appends each loaded name to LOADED,
 * so the recorded names show which entries loaded and in what order.
 */
package world.dragon.digest;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.annotation.MemberField;
import world.dragon.annotation.ValidationMethod;
import world.dragon.logging.LogChannel;
import world.dragon.logging.LoggerFactory;
import world.dragon.util.INIEntry;

public class XMLResourceLoaderTest {
	/**
	 * Static and shared by all tests, so each test clears it before loading.
	 */
	public static final List<String> LOADED = new ArrayList<String>();

	public static class Entry {
		@MemberField(elementName = "name")
		String name;

		@ValidationMethod
		void loaded() {
			LOADED.add(name);
		}
	}

	static final File write(String name, String text) throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/**
	 * Only the ${who} placeholder changes, so one entry file serves every boot file with a
	 * different name.
	 */
	static final String ENTRY = "<e clazz=\"" + Entry.class.getName() + "\"><name>${who}</name></e>";

	/**
	 * Wraps one LoadEntry whose uri is the target file and whose attr sets who; the list root lets
	 * two such entries be spliced into one file.
	 */
	static final String bootXml(File target, String who) {
		return "<list><l clazz=\"world.dragon.util.LoadEntry\"><uri>" + target.getAbsolutePath()
				+ "</uri><attr><entry key=\"who\">" + who + "</entry></attr></l></list>";
	}

	@Test
	public void bootFilesLoadTheirEntries() throws Throwable {
		LibraryStart.start();
		File target = write("boot-entry.xml", ENTRY);
		LOADED.clear();
		// Both boot forms and loadService are called in turn, and LOADED must show their names in
		// call order.
		XMLResourceLoader.bootInitialize(write("boot.xml", bootXml(target, "xmlboot")), "UTF-8", false);
		XMLResourceLoader.bootInitialize(write("boot.ini", "@" + target.getAbsolutePath() + "\nwho=iniboot\n"), "UTF-8", false);
		XMLResourceLoader.loadService(write("service.xml", "<e clazz=\"" + Entry.class.getName() + "\"><name>svc</name></e>"),
				null, false);
		assertEquals("[xmlboot, iniboot, svc]", LOADED.toString());
		List<INIEntry> entries = XMLResourceLoader.loadInitialFile(
				new ByteArrayInputStream(("@" + target.getAbsolutePath() + "\nwho=again\n").getBytes("UTF-8")), "UTF-8", false);
		// loadInitialFile also returns the INI entries, whose instances are the objects built from
		// them.
		assertEquals("again", ((Entry) entries.get(0).getInstance()[0]).name);
	}

	/** with skip on, an entry that fails to load is logged and the entries after it still load */
	@Test
	public void skipModeLoadsTheEntriesAfterAFailure() throws Throwable {
		LibraryStart.start();
		// no.such.Entry names no class, so building this entry fails.
		File bad = write("boot-bad.xml", "<e clazz=\"no.such.Entry\"/>");
		File good = write("boot-entry.xml", ENTRY);
		LOADED.clear();
		XMLResourceLoader.loadInitialFile(new ByteArrayInputStream(("@" + bad.getAbsolutePath() + "\n@" + good.getAbsolutePath()
				+ "\nwho=ini\n").getBytes("UTF-8")), "UTF-8", true);
		// Puts the good LoadEntry into the same list after the bad one.
		String both = bootXml(bad, "bad").replace("</list>", bootXml(good, "xml").substring("<list>".length()));
		XMLResourceLoader.bootInitializeXML(new ByteArrayInputStream(both.getBytes("UTF-8")), true);
		assertEquals("[ini, xml]", LOADED.toString());
	}

	@Test
	public void skipFlagDoesNotTurnOnValidation() throws Throwable {
		LibraryStart.start();
		File target = write("boot-entry.xml", ENTRY);
		final List<Object> errors = new ArrayList<Object>();
		// Collects the messages of every call whose level value is at or below LogChannel.ERROR.
		LogChannel channel = new LogChannel() {
			public void log(String caller, byte level, Object msg, Throwable error, String[] addExact) {
				if (level <= LogChannel.ERROR)
					errors.add(msg);
			}

			public boolean isEnabled(String caller, byte level) {
				return true;
			}

			public void reloadConfig() {
			}
		};
		LoggerFactory.getLoggerFactory().addChannel(channel);
		try {
			XMLResourceLoader.bootInitializeXML(new ByteArrayInputStream(bootXml(target, "skip").getBytes("UTF-8")), true);
			XMLResourceLoader.loadInitialFile(new ByteArrayInputStream(("@" + target.getAbsolutePath() + "\nwho=s\n").getBytes("UTF-8")),
					"UTF-8", true);
		} finally {
			LoggerFactory.getLoggerFactory().removeChannel(channel);
		}
		// Loading only valid entries with skip on must produce no such message.
		assertEquals("[]", errors.toString());
	}
}
