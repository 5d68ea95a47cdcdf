package world.dragon.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

import org.junit.Test;

import world.dragon.LibraryStart;

public class FileUtilTest {

	/** files written with IOUtil are iterated line by line (plain and .gz) and zipped. */
	@Test
	public void iterateAndZip() throws Exception {
		LibraryStart.start();
		File dir = new File(IOUtil.getTempRoot(), "file-util-test");
		IOUtil.delete(dir);
		IOUtil.makeDirectory(dir);
		IOUtil.makeDirectory(new File(dir, "sub"));
		IOUtil.arrayToFile(new File(dir, "plain.log"), "one\ntwo\n".getBytes("UTF-8"), 8, false);
		File gz = new File(dir, "sub/packed.log.gz");
		OutputStream out = new GZIPOutputStream(new FileOutputStream(gz));
		IOUtil.write(out, "three\nfour", "UTF-8");
		out.close();
		final List<String> lines = new ArrayList<String>();
		CompositeFileIterator.Listener listener = new CompositeFileIterator.Listener() {
			public void errorOnCreateStream(File file, Throwable thw) {
				lines.add("error " + thw);
			}

			public void errorOnIterateStream(File file, Throwable thw) {
				lines.add("error " + thw);
			}

			public void findLineElement(File file, String line) {
				lines.add(line);
			}

			public void startIterate(File file) {
				lines.add("<" + file.getName());
			}

			public void finishIterate(File file) {
				lines.add(">");
			}
		};
		CompositeFileIterator plain = CompositeFileIterator.createFromDirectoryByName(dir, new RegexpNameFilter(".*\\.log"));
		plain.addListener(listener);
		plain.setCharset("UTF-8");
		plain.iterate();
		CompositeFileIterator packed = CompositeFileIterator.createFromFile(gz);
		packed.addListener(listener);
		packed.setArchive(true);
		packed.iterate();
		assertEquals("[<plain.log, one, two, >, <packed.log.gz, three, four, >]", lines.toString());

		File zip = new File(IOUtil.getTempRoot(), "file-util-test.zip");
		CompressDelegator.createZipFile(zip, dir, null);
		ZipFile zf = new ZipFile(zip);
		try {
			assertTrue(zf.getEntry("plain.log") != null);
			assertTrue(zf.getEntry("sub/packed.log.gz") != null);
		} finally {
			zf.close();
		}
		File copied = new File(IOUtil.getTempRoot(), "file-util-copy");
		IOUtil.copyDirectory(dir, copied);
		assertEquals("one\ntwo\n", IOUtil.readFile(new File(copied, "plain.log"), "UTF-8"));
		IOUtil.delete(dir);
		IOUtil.delete(copied);
		zip.delete();
	}

	/** a partial match of the limit is written out and the current byte still tested as its start; the read waits for the limit. */
	@Test
	public void readStringUpToLimitAfterPartialMatch() throws Exception {
		LibraryStart.start();
		assertEquals("xa", IOUtil.readStringFromStream(new ByteArrayInputStream("xaab".getBytes("UTF-8")), (byte) 'a', (byte) 'b'));
		// a stream with nothing buffered yet, as a socket whose data is still arriving
		final ByteArrayInputStream arriving = new ByteArrayInputStream("ab;".getBytes("UTF-8"));
		InputStream socketLike = new InputStream() {
			public int read() {
				return arriving.read();
			}
		};
		assertEquals("ab", IOUtil.readStringFromStream(socketLike, (byte) ';'));
	}

	/** the file search looks only at the file's bytes, not at what is left in the buffer after them
	 * nor at the seeded head before them. */
	@Test
	public void indexOfFileSearchesOnlyTheFile() throws Exception {
		LibraryStart.start();
		assertEquals(-1, indexOfFile("xa", new byte[] { 'a', 0 }));
		assertEquals(2, indexOfFile("1 21", "21".getBytes("UTF-8")));
	}

	private static long indexOfFile(String content, byte[] pattern) throws Exception {
		File file = new File(IOUtil.getTempRoot(), "index-of-test.txt");
		byte[] bytes = content.getBytes("UTF-8");
		IOUtil.arrayToFile(file, bytes, bytes.length, false);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			return IOUtil.indexOf(raf, pattern, 0);
		} finally {
			raf.close();
			file.delete();
		}
	}
}
