/*
 * Defines objects that write themselves to byte streams and read themselves back, plus a filter
 * that wraps that encoding. A FilteredStreamSerializable supplies raw filterEncode and
 * filterDecode, and the GZIP filter runs them through compression. Its serialize gzips the raw
 * output into an in-memory buffer and writes the buffer's length before it. Its deserialize reads
 * that many bytes back and gunzips them. Both sides skip compression while the thread attribute is
 * set, so writer and reader must agree on it.
 */
package world.dragon.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;

/**
 * 可自行编码到流并从流中解码的对象接口。
 */
public interface StreamSerializable {

	static interface StreamSerializableFilter {

		void serialize(FilteredStreamSerializable target, OutputStream out)
				throws IOException;

		void deserialize(FilteredStreamSerializable target, InputStream in)
				throws IOException;
	}

	static interface FilteredStreamSerializable extends StreamSerializable {

		void filterEncode(OutputStream out) throws IOException;

		void filterDecode(InputStream in) throws IOException;
	}

	/**
	 * 以长度前缀加GZIP数据的形式编码；线程属性 THREAD_ATTR_TEMP_COMPRESS 存在时不压缩，直接读写。
	 */
	public static final StreamSerializableFilter GZIP = new StreamSerializableFilter() {

		@Override
		public void serialize(FilteredStreamSerializable target, OutputStream out)
				throws IOException {
			Object attr = ThreadAttribute
					.getAttribute(StreamSerializer.THREAD_ATTR_TEMP_COMPRESS);
			// With the attribute present, the raw bytes go out with no length prefix, so the
			// reader must see the same attribute.
			if (attr != null) {
				target.filterEncode(out);
				return;
			}

			ExtendedByteArrayOutputStream bout = null;
			GZIPOutputStream gout = null;
			try {
				bout = ExtendedByteArrayOutputStream.getInstance();
				gout = new GZIPOutputStream(bout);
				target.filterEncode(gout);
				// finish writes the GZIP trailer, so size() counts the whole compressed body
				// before the prefix is written.
				gout.finish();
				int length = bout.size();
				SerializeCodecs.encodeInteger(length, out);
				bout.writeTo(out);
			} finally {
				ObjectFinalizer.close(gout);
				ObjectFinalizer.close(bout);
			}
			out.flush();

		}

		@Override
		public void deserialize(FilteredStreamSerializable target,
				InputStream in) throws IOException {
			Object attr = ThreadAttribute
					.getAttribute(StreamSerializer.THREAD_ATTR_TEMP_COMPRESS);
			if (attr != null) {
				target.filterDecode(in);
				return;
			}

			int length = SerializeCodecs.decodeInteger(in), read = 0;
			// A negative prefix cannot be a length, so it is reported with read still 0.
			if (length < 0) {
				throw new IOException(ResourceContext.getBundledMessage(
						"compress.stream.crash", String.valueOf(length),
						String.valueOf(read)));
			}
			// Reads in pieces of at most 8192 bytes, so memory grows with bytes actually received.
			// For example, length 20000 takes chunks of 8192, 8192 and 3616.
			int chunkSize = Math.min(length, 8192);
			ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];
			while (read < length) {
				int count = in.read(chunk, 0, Math.min(chunk.length, length - read));
				if (count < 0) {
					break;
				}
				collected.write(chunk, 0, count);
				read += count;
			}
			byte[] buf = collected.toByteArray();
			// An early end of stream leaves read short of length and fails here.
			if (read != length) {
				throw new IOException(ResourceContext.getBundledMessage(
						"compress.stream.crash", String.valueOf(length),
						String.valueOf(read)));
			}
			// 解压缩.
			GZIPInputStream gout = null;
			try {
				gout = new GZIPInputStream(new ByteArrayInputStream(buf));
				target.filterDecode(gout);
			} finally {
				ObjectFinalizer.close(gout);
			}
		}
	};

	String getTargetClassName();

	void serialize(OutputStream out) throws IOException;

	void deserialize(InputStream in) throws IOException;
}
