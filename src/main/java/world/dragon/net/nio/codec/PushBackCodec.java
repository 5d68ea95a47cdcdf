/*
 * Keeps a per-session pushback buffer so that a decoder can assemble objects from network chunks
 * that split or join frames arbitrarily. decodeStart stores the buffer under KEY_BUFFER, and
 * decode reads it from there, so decodeStart must run first in each session. Each decode call
 * drains all available input into the buffer. It then hands the buffer to the subclass's
 * isAbleToDecode and decode pair, which leave incomplete data in place for the next call. dispose
 * removes and finalizes the buffer, so a later decodeStart starts from an empty one.
 */
package world.dragon.net.nio.codec;

import java.io.InputStream;

import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;

import world.dragon.annotation.MemberField;
import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.io.BufferedRandomAccessStreamUtil;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.net.nio.ExtendDelegator;

public abstract class PushBackCodec<S, T> implements ObjectCodec<S, T>
{
	protected static final AttributeKey KEY_BUFFER = new AttributeKey(PushBackCodec.class, "buffer");

	protected PushBackCodec()
	{
	}

	protected PushBackCodec(int depth)
	{
		// this() runs the field initializer, so the depth passed in replaces the default of 14.
		this();
		this.depth = depth;
	}

	@Override
	public final void decodeStart(IoSession session)
	{
		// An existing buffer is kept so that bytes of a partial frame left from the previous chunk
		// survive into the next decode cycle.
		if (session.getAttribute(KEY_BUFFER) != null)
		{
			return;
		}
		session.setAttribute(KEY_BUFFER, BufferedRandomAccessStream.getInstance(depth));
	}

	@Override
	public final void dispose(IoSession session)
	{
		// The attribute is removed rather than only read, so the next decodeStart in this session
		// allocates a fresh buffer.
		ObjectFinalizer._finalize(session.removeAttribute(KEY_BUFFER));
	}

	/**
	 * 供派生类重载的扩展方法
	 * 
	 * @param session IoSession
	 */
	protected void doDecodeStart(IoSession session)
	{
	}

	@Override
	public final T decode(IoSession session, InputStream in) throws Exception
	{
		BufferedRandomAccessStream stream = ExtendDelegator.getTypedAttribute(session, KEY_BUFFER, BufferedRandomAccessStream.class);
		// Only the first call in a cycle finds input left to load. A later call in the same cycle
		// decodes further frames from what is already buffered.
		while (in.available() > 0)
		{
			BufferedRandomAccessStreamUtil.load(stream, in);
		}
		// A null return tells the caller's loop to stop, for example when the buffer is empty or
		// the subclass still lacks a full frame.
		if ((stream.remain() == 0) || !isAbleToDecode(session, stream))
		{
			return null;
		}
		return decode(session, stream);
	}

	/**
	 * 判断是否可以执行解码
	 * 
	 * @param session IoSession
	 * @param stream BufferedRandomAccessStream
	 * @return 是否可以执行解码
	 */
	protected abstract boolean isAbleToDecode(IoSession session, BufferedRandomAccessStream stream);

	/**
	 * 解码数据对象
	 * 
	 * @param session IoSession
	 * @param stream BufferedRandomAccessStream
	 * @return 解码后的数据对象
	 * @throws Exception 解码错误
	 */
	protected abstract T decode(IoSession session, BufferedRandomAccessStream stream) throws Exception;

	/**
	 * This is the size depth of the per-session buffer. TextLineCodec passes 10 instead.
	 */
	@MemberField
	private int depth = 14;
}
