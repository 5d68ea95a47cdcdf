/*
 * Checks SequencialCodecFilter on a DummySession, with no network involved. The cases are encoding
 * through a size-prefixed object codec with GZIP, decoding frames that arrive joined or split,
 * text lines, and a decode error when no codec is set. A capture filter ahead of the codec records
 * each encoded buffer in written, while the handler collects decoded messages in received and
 * errors in caught. JUnit creates a new instance for each test, so all three lists start empty.
 */
package world.dragon.net.nio.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.io.IOUtil;

public class SequencialCodecFilterTest {

	final List<Object> received = new ArrayList<Object>();
	final List<Throwable> caught = new ArrayList<Throwable>();
	final List<byte[]> written = new ArrayList<byte[]>();

	/** a session whose chain is [wire capture] - [codec filter] - handler */
	final DummySession session(SequencialCodecFilter codec) throws Exception {
		LibraryStart.start();
		DummySession session = new DummySession();
		session.getFilterChain().addLast("wire", new IoFilterAdapter() {
			@Override
			public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest request) throws Exception {
				// Copies from a duplicate so that the buffer's position is left as it was for the
				// filters that follow.
				IoBuffer buffer = (IoBuffer) request.getMessage();
				byte[] bytes = new byte[buffer.remaining()];
				buffer.duplicate().get(bytes);
				written.add(bytes);
				nextFilter.filterWrite(session, request);
			}
		});
		session.getFilterChain().addLast("codec", codec);
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				received.add(message);
			}

			@Override
			public void exceptionCaught(IoSession session, Throwable cause) {
				caught.add(cause);
			}
		});
		return session;
	}

	/**
	 * Reads a big-endian int at off; e.g. the bytes 00 00 01 02 give 258.
	 */
	static final int intAt(byte[] b, int off) {
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	static final byte[] concat(byte[] a, byte[] b) {
		// Returns a new array holding a followed by b.
		byte[] ret = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/** objects framed as [int len][gzip([int len][serialized])]; two frames in one read; a frame in two reads */
	@Test
	public void objectFrames() throws Exception {
		SequencialCodecFilter codec = new SequencialCodecFilter();
		codec.setCodec(new SizeIndexObjectCodec());
		codec.addStreamMapper(new GZIPCompressStreamMapper());
		DummySession session = session(codec);
		session.write("hello");
		session.write(new ArrayList<Object>(Arrays.asList("a", Integer.valueOf(2))));
		byte[] first = written.get(0);
		// In the outer frame, the first four bytes hold the length of the GZIP body that follows.
		// Inflating the body gives an inner frame whose first four bytes hold the length of the
		// serialized object.
		assertEquals(first.length - 4, intAt(first, 0));
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		IOUtil.copyStream(new GZIPInputStream(new ByteArrayInputStream(first, 4, first.length - 4)), plain);
		assertEquals(plain.size() - 4, intAt(plain.toByteArray(), 0));

		// Both frames in a single buffer decode into two messages, in order.
		session.getFilterChain().fireMessageReceived(IoBuffer.wrap(concat(first, written.get(1))));
		assertEquals(Arrays.asList("hello", Arrays.asList("a", Integer.valueOf(2))), received);

		received.clear();
		// The first 7 bytes are the 4-byte length plus 3 body bytes; the decoder keeps them and
		// emits nothing until the rest arrives.
		session.getFilterChain().fireMessageReceived(IoBuffer.wrap(Arrays.copyOf(first, 7)));
		assertEquals(0, received.size());
		session.getFilterChain().fireMessageReceived(IoBuffer.wrap(Arrays.copyOfRange(first, 7, first.length)));
		assertEquals(Arrays.asList("hello"), received);
		assertEquals(0, caught.size());
	}

	/** text lines: a line is encoded with CRLF, an unfinished line waits for the next read */
	@Test
	public void textLines() throws Exception {
		SequencialCodecFilter codec = new SequencialCodecFilter();
		codec.setCodec(new TextLineCodec("UTF-8"));
		DummySession session = session(codec);
		// The written line is trimmed and ends with CRLF. On input, both CRLF and a bare LF end a
		// line, and the partial th is held until ree and CRLF arrive.
		session.write(" abc ");
		assertEquals("abc\r\n", new String(written.get(0), "UTF-8"));
		session.getFilterChain().fireMessageReceived(IoBuffer.wrap("one\r\ntwo\nth".getBytes("UTF-8")));
		assertEquals(Arrays.asList("one", "two"), received);
		session.getFilterChain().fireMessageReceived(IoBuffer.wrap("ree\r\n".getBytes("UTF-8")));
		assertEquals(Arrays.asList("one", "two", "three"), received);
	}

	/** a decode that throws before reading the buffer is reported once, not retried forever */
	@Test(timeout = 5000)
	public void decodeErrorEnds() throws Exception {
		// No codec is set, so decoding throws. The error reaches exceptionCaught exactly once, and
		// the test timeout catches a decode that keeps repeating.
		DummySession session = session(new SequencialCodecFilter());
		session.getFilterChain().fireMessageReceived(IoBuffer.wrap(new byte[] { 1, 2, 3 }));
		assertEquals(1, caught.size());
		assertTrue(caught.get(0) instanceof ProtocolDecoderException);
	}
}
