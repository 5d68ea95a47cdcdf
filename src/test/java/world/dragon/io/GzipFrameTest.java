/*
 * Packs a gzip body behind a SerializeCodecs integer holding its compressed size and appends
 * unrelated bytes. It then reads the frame back and checks that the body and the trailing bytes
 * both come out intact.
 */
package world.dragon.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;

import world.dragon.LibraryStart;

public class GzipFrameTest {

	/** a length-prefixed gzip frame, followed by other bytes, compresses and decompresses exactly. */
	@Test
	public void frameRoundTrip() throws Exception {
		LibraryStart.start();
		byte[] body = "frame body frame body frame body".getBytes("UTF-8");
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		GzipCompressOutputStream.compressStream(new ByteArrayInputStream(body), packed, 9, body.length);
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		SerializeCodecs.encodeInteger(packed.size(), wire);
		packed.writeTo(wire);
		wire.write("tail".getBytes("UTF-8"));

		InputStream in = new ByteArrayInputStream(wire.toByteArray());
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		// decodeInteger runs first, as an argument, and consumes the prefix; decompression is
		// bounded by that size, which leaves "tail" in the stream.
		GzipCompressInputStream.decompressStream(in, plain, SerializeCodecs.decodeInteger(in));
		assertEquals("frame body frame body frame body", plain.toString("UTF-8"));
		assertEquals("tail", IOUtil.readFullyString(in, "UTF-8"));
	}
}
