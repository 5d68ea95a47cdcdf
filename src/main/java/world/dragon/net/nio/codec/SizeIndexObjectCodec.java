/*
 * Frames each object as a length prefix followed by its StreamSerializer bytes, using the charset
 * stored on the session for both directions. encode serializes into a byte buffer first, so that
 * the length is known before the prefix is written. decode reads a 4-byte prefix and returns null
 * until the whole frame is buffered. It then skips the prefix, loads one object and crops the
 * buffer. isAbleToDecode always answers true, so the completeness check happens inside decode
 * itself.
 */
package world.dragon.net.nio.codec;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.session.IoSession;

import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.io.BufferedRandomAccessStreamUtil;
import world.dragon.io.ExtendedByteArrayOutputStream;
import world.dragon.io.SerializeCodecs;
import world.dragon.io.serialize.IDigester;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.net.nio.ChannelConstant;
import world.dragon.net.nio.ExtendDelegator;
import world.dragon.util.BitsUtil;

/**
 * 基于对象的协议解码器
 * 
 */
public final class SizeIndexObjectCodec extends PushBackCodec
{
	@Override
	public void decodeFinish(IoSession session)
	{
	}

	@Override
	public final void encode(IoSession session, Object obj, OutputStream out) throws Exception
	{
		ExtendedByteArrayOutputStream buffer = null;
		String charset = ExtendDelegator.getTypedAttribute(session, ChannelConstant.KEY_SESSION_CHARSET, String.class);
		try
		{
			// The session charset is assigned before serializing, and decode assigns it the same
			// way, so both directions serialize under the session's charset.
			IDigester.assignDigestCharset(charset);
			buffer = ExtendedByteArrayOutputStream.getInstance();
			StreamSerializer.record(buffer, obj);
			buffer.flush();
			// The shared array can be longer than its content, so only size() bytes are written.
			byte[] bytes = buffer.getSharedByteArray();
			int length = buffer.size();
			SerializeCodecs.encodeInteger(length, out);
			out.write(bytes, 0, length);
		}
		finally
		{
			ObjectFinalizer.close(buffer);
		}
	}

	@Override
	protected boolean isAbleToDecode(IoSession session, BufferedRandomAccessStream stream)
	{
		return true;
	}

	@Override
	protected final Object decode(IoSession session, BufferedRandomAccessStream stream) throws Exception
	{
		// Fewer than 4 bytes cannot hold the prefix, so decode waits for more input.
		if (stream.remain() < 4)
		{
			return null;
		}
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(2);
			// The 4-byte prefix is read from absolute position 0, and the read point is then set
			// past it. The buffer obtained above must hold these 4 bytes.
			BufferedRandomAccessStreamUtil.sampling(stream, 0, buffer, 0, 4);
			int val = BitsUtil.getInt(buffer, 0);
			// A frame is complete only when the prefix and the payload are both buffered. For
			// example, a prefix of 20 needs a length of at least 24.
			if (stream.length() < val + 4)
			{
				return null;
			}
			// Moving the read point to 4 makes the serializer start at the payload.
			stream.setReadPoint(4);
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
		InputStream bufferIn = null;
		String charset = ExtendDelegator.getTypedAttribute(session, ChannelConstant.KEY_SESSION_CHARSET, String.class);
		try
		{
			IDigester.assignDigestCharset(charset);
			bufferIn = stream.getInputStream();
			return StreamSerializer.load(bufferIn);
		}
		catch (Exception thw)
		{
			// The error is logged and rethrown unchanged. The finally block still closes the input
			// and crops the buffer.
			CommonLogGW.error(ResourceContext.getBundledMessage("object.decode.from.stream.error"), thw);
			throw thw;
		}
		finally
		{
			ObjectFinalizer.close(bufferIn);
			stream.crop();
		}
	}
}
