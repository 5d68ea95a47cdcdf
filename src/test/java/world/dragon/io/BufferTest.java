package world.dragon.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.io.serialize.StreamDigesterObjectFactory;
import world.dragon.util.IFile;

public class BufferTest {

	/**
	 * Closes the output stream so the whole text is written before any read; the tests pair depth
	 * 10 with 3 to run both the in-memory and the swap-file mode.
	 */
	private static BufferedRandomAccessStream filled(int depth, String text) throws Exception {
		BufferedRandomAccessStream stream = BufferedRandomAccessStream.getInstance(depth);
		OutputStream out = stream.getOutputStream();
		out.write(text.getBytes("UTF-8"));
		out.close();
		return stream;
	}

	/**
	 * payloads through IFile, the buffered and file streams and the byte array stream. Also:
	 * renameTo after reading the content must dump the whole buffer.
	 */
	@Test
	public void filePayloadsAndBuffers() throws Exception {
		LibraryStart.start();
		IFile file = StreamDigesterObjectFactory.getFileInstance();
		file.setFile("body.txt", new ByteArrayInputStream("0123456789".getBytes("UTF-8")), 10);
		assertEquals(10, file.getLength());
		IFile copy = file.copy();
		assertEquals(file, copy);
		assertTrue(file.equals(file));
		assertEquals("0123456789", file.getBodyAsString("UTF-8"));
		File target = new File(IOUtil.getTempRoot(), "renamed.txt");
		assertEquals(true, file.renameTo(target));
		assertEquals("0123456789", IOUtil.readFile(target, "UTF-8"));
		file.close();
		copy.close();
		target.delete();

		// Depth 4 against 21 bytes of text (5 + 1 + 4 + 1 + 4 + 1 + 5).
		BufferedRandomAccessStream swap = filled(4, "hello swap file world");
		assertEquals(21, swap.length());
		ByteArrayOutputStream dumped = new ByteArrayOutputStream();
		swap.dump(dumped);
		assertEquals("hello swap file world", dumped.toString("UTF-8"));
		swap.close();
		// bytes already read stay in the stream when later writes spill it to the swap file
		BufferedRandomAccessStream spilled = filled(4, "0123456789");
		InputStream head = spilled.getInputStream();
		head.read(new byte[4]);
		head.close();
		OutputStream more = spilled.getOutputStream();
		more.write("abcdefghij".getBytes("UTF-8"));
		more.close();
		// 10 + 10 bytes: the 4 bytes read earlier still count.
		assertEquals(20, spilled.length());
		dumped.reset();
		spilled.dump(dumped);
		assertEquals("0123456789abcdefghij", dumped.toString("UTF-8"));
		spilled.close();

		RandomAccessStream ras = RandomAccessStream.getInstance();
		ras.getOutputStream().write("abcdef".getBytes("UTF-8"));
		// closeWrite ends the written data before reading, so readFullyString returns "abcdef" and
		// then reaches the end.
		ras.closeWrite();
		InputStream in = ras.getInputStream();
		assertEquals("abcdef", IOUtil.readFullyString(in, "UTF-8"));
		ras.close();

		ExtendedByteArrayOutputStream bytes = ExtendedByteArrayOutputStream.getInstance();
		for (int i = 0; i < 100; i++) {
			bytes.write(i);
		}
		// writeAt overwrites in place: the size stays 100, byte 0 turns from 0 into 9 and byte 99
		// keeps its value.
		bytes.writeAt(0, (byte) 9);
		assertEquals(100, bytes.size());
		assertEquals(9, bytes.toByteArray()[0]);
		assertEquals(99, bytes.toByteArray()[99]);
		bytes.close();
	}

	/** mark/reset returns to the marked point, in memory and in the swap file. */
	@Test
	public void markResetBothModes() throws Exception {
		LibraryStart.start();
		for (int depth : new int[] { 10, 3 }) {
			BufferedRandomAccessStream stream = filled(depth, "abcdefghijkl");
			InputStream in = stream.getInputStream();
			in.read();
			// The mark is set after 'a', so reset goes back to 'b' although 'b' and 'c' were read;
			// 100 covers the whole text.
			in.mark(100);
			assertEquals('b', in.read());
			in.read();
			in.reset();
			assertEquals("depth " + depth, 'b', in.read());
			in.close();
			stream.close();
		}
	}

	/** findPattern searches from the given position and answers an absolute index, only in written bytes. */
	@Test
	public void findPatternBothModes() throws Exception {
		LibraryStart.start();
		for (int depth : new int[] { 10, 3 }) {
			BufferedRandomAccessStream stream = filled(depth, "ab\nab\ncd");
			// "ab\nab\ncd" has newlines at 2 and 5; from 3 the answer is 5, not an offset of 2
			// from the start position, and from 6 there is none.
			assertEquals("depth " + depth, 2, stream.findPattern(0, new byte[] { '\n' }));
			assertEquals("depth " + depth, 5, stream.findPattern(3, new byte[] { '\n' }));
			assertEquals("depth " + depth, -1, stream.findPattern(6, new byte[] { '\n' }));
			stream.close();
		}
		BufferedRandomAccessStream stale = filled(10, "xxd\n");
		// After reset only "xxd" is written; the old '\n' at index 3 lies past the written length
		// and must not complete "d\n".
		stale.reset();
		OutputStream out = stale.getOutputStream();
		out.write("xxd".getBytes("UTF-8"));
		out.close();
		assertEquals(-1, stale.findPattern(0, new byte[] { 'd', '\n' }));
		stale.close();
	}

	/** in the swap file the dummy bytes placed before the first read never form the pattern. */
	@Test
	public void findPatternSkipsDummyPrefix() throws Exception {
		LibraryStart.start();
		BufferedRandomAccessStream stream = filled(2, "aabba");
		// Depth 2 keeps this in the swap file; the match "ba" starts at absolute index 3.
		assertEquals(3, stream.findPattern(1, "ba".getBytes("UTF-8")));
		stream.close();
	}

	/** the size limit caps both reads; a negative limit reads everything. */
	@Test
	public void sizeLimit() throws Exception {
		LibraryStart.start();
		byte[] six = "abcdef".getBytes("UTF-8");
		// Limit 3: one byte by read() leaves 2, so a 6-byte read returns 2, and every read after
		// that returns -1.
		SizeLimitInputStream in = new SizeLimitInputStream(new ByteArrayInputStream(six), 3);
		assertEquals('a', in.read());
		byte[] buf = new byte[6];
		assertEquals(2, in.read(buf, 0, 6));
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(buf, 0, 6));
		// A limit of -1 passes all 6 bytes.
		assertArrayEquals(six, IOUtil.extractStream(new SizeLimitInputStream(new ByteArrayInputStream(six), -1)));
	}

	/** after reset the file stream reports end of data instead of old bytes or an error. */
	@Test
	public void randomAccessStreamAfterReset() throws Exception {
		LibraryStart.start();
		RandomAccessStream ras = RandomAccessStream.getInstance();
		ras.getOutputStream().write("old data".getBytes("UTF-8"));
		// Reset before writing "new", so the reader sees 3 bytes and then end of data, nothing of
		// "old data".
		ras.reset();
		ras.getOutputStream().write("new".getBytes("UTF-8"));
		ras.closeWrite();
		InputStream in = ras.getInputStream();
		byte[] buf = new byte[16];
		assertEquals(3, in.read(buf, 0, 16));
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(buf, 0, 16));
		ras.close();
	}
}
