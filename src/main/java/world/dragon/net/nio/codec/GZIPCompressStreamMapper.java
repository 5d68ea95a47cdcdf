/*
 * Wraps a whole byte stream in one gzip frame: a length prefix followed by the compressed bytes.
 * On the encode side, the input is compressed into a scratch buffer first, because the prefix must
 * state the compressed size, and that size is only known once compression ends. On the decode
 * side, the inherited buffered decode keeps incoming bytes until canDecode sees a complete frame.
 * It then calls decode0, which reads the prefix and inflates exactly that many bytes into the
 * output.
 */
package world.dragon.net.nio.codec;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.session.IoSession;

import world.dragon.annotation.MemberField;
import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.io.BufferedRandomAccessStreamUtil;
import world.dragon.io.GzipCompressInputStream;
import world.dragon.io.GzipCompressOutputStream;
import world.dragon.io.IOUtil;
import world.dragon.io.SerializeCodecs;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.BitsUtil;

/**
 * 数据压缩/解压流映射器,用于编码/解码整个数据流
 * 
 */
public final class GZIPCompressStreamMapper extends StreamMapper
{
	/**
	 * The default input limit for encode is 1024 * 1024 = 1048576 bytes. The maximum-size element
	 * can override it.
	 */
	private static final int DEFAULT_MAXIMUM_SIZE = 1024 * 1024;

	@Override
	protected boolean canDecode(IoSession session, BufferedRandomAccessStream stream)
	{
		int length = stream.getRemain();
		/* STREAM 格式：[U_INT LENGTH][STREAM BUFFER] */
		int remain = BufferedRandomAccessStreamUtil.getInteger(stream, stream.getCurrentReadPoint());
		// The check needs a 4-byte prefix plus the announced payload to be buffered. For example,
		// 10 buffered bytes with a prefix of 6 pass, because 6 <= 10 - 4. A prefix of 7 fails, so
		// the bytes wait for more data.
		if (length >= 4 && remain <= length - 4)
		{
			return true;
		}
		return false;
	}

	@Override
	protected final void decode0(IoSession session, InputStream in, OutputStream out) throws Exception
	{
		int remain = SerializeCodecs.decodeInteger(in);
		// The prefix bounds the inflate step to this frame's bytes, so any bytes after the frame
		// stay unread in the input.
		GzipCompressInputStream.decompressStream(in, out, remain);
	}

	@Override
	public void encode(IoSession session, InputStream in, OutputStream out) throws Exception
	{
		int length = in.available();
		// The size check uses in.available() before anything is read. That same value is then
		// passed to compressStream as the expected input length.
		if (length > maximumSize)
		{
			throw new RuntimeException(ResourceContext.getBundledMessage(
					"cannot.compress.excceed.limit.size",
					String.valueOf(length),
					String.valueOf(maximumSize)));
		}
		BufferedRandomAccessStream stream = null;
		OutputStream tmpOutput = null;
		InputStream copy = null;
		try
		{
			stream = BufferedRandomAccessStream.getInstance(12);
			// The reset puts the write point at zero, so after compression the write point equals
			// the number of compressed bytes.
			stream.reset();
			tmpOutput = stream.getOutputStream();
			GzipCompressOutputStream.compressStream(in, tmpOutput, compressLevel, length);
			ObjectFinalizer.close(tmpOutput);// 关闭输出流，激发buffered将数据全部写入writer
			/* 取得压缩数量 */
			int totalCompressSize = BitsUtil.getInteger(stream.getCurrentWritePoint());
			// The prefix is written before the payload, in the [length][data] order that canDecode
			// and decode0 expect.
			SerializeCodecs.encodeInteger(totalCompressSize, out);
			copy = stream.getInputStream();
			IOUtil.copyStream(copy, out);
		}
		finally
		{
			// Both scratch streams are closed even when compression or copying throws.
			ObjectFinalizer.close(copy);
			ObjectFinalizer.close(stream);
		}
	}

	@MemberField(elementName = "maximum-size")
	private int maximumSize = DEFAULT_MAXIMUM_SIZE;

	@MemberField(elementName = "compress-level")
	private int compressLevel = 9;
}
