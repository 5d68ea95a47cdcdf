/*
 * Acts as a MINA filter that turns received bytes into objects and written objects into bytes,
 * with a chain of StreamMapper stages between the wire and the ObjectCodec. On receive, the bytes
 * pass through the mappers in insertion order. Each mapper's output becomes the next mapper's
 * input through two buffers that swap roles, and the final bytes are decoded into as many objects
 * as they hold. On write, the codec encodes first, the mappers run in reverse order, and the
 * result is copied into an IoBuffer. That buffer is wrapped in EncodedWriteRequest so that
 * messageSent can report the caller's own request. Per-session state lives in the codec's and
 * mappers' session attributes and is released when the filter is removed or the session closes.
 */
package world.dragon.net.nio.codec;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.buffer.IoBufferAllocator;
import org.apache.mina.core.file.FileRegion;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.filterchain.IoFilterChain;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.DefaultWriteRequest;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.codec.ProtocolDecoderException;

import world.dragon.annotation.MemberField;
import world.dragon.event.DebugEchoEvent;
import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.io.BufferedRandomAccessStreamUtil;
import world.dragon.lang.AtomicReferenceAdapter;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.net.nio.ExtendDelegator;
import world.dragon.net.nio.SessionConstant;
import world.dragon.util.ArrayUtilities;

/**
 * 流编解码处理过滤器。此过滤器和SDK中网络协议解码器的差别在于该过滤器使用BufferedRandomAccessStream来进行解码。该方式扩展性
 * 强于原有方式，可以在解码过程中实现中间插入解码器（StreamMapper）
 * 
 */
public final class SequencialCodecFilter extends IoFilterAdapter
{
	/** {@inheritDoc} */
	@Override
	public final void onPreAdd(IoFilterChain parent, String name, final NextFilter nextFilter) throws Exception
	{
		if (parent.contains(this))
		{
			throw new IllegalArgumentException("You can't add the same filter instance more than once.  Create another instance and add it.");
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void onPostRemove(IoFilterChain parent, String name, final NextFilter nextFilter) throws Exception
	{
		// Removing the filter from a chain releases the per-session buffers that every mapper and
		// the codec hold for that session.
		disposeCodec(parent.getSession());
	}

	private void disposeCodec(IoSession session)
	{
		for (StreamMapper mapper : mappers)
		{
			mapper.dispose(session);
		}
		codec.dispose(session);
	}

	@Override
	public final void messageReceived(final NextFilter nextFilter, IoSession session, Object message)
			throws Exception
	{
		if (DebugEchoEvent.isEnable())
		{
			CommonLogGW.debug(ResourceContext.getBundledMessage(
					"Processing a MESSAGE_RECEIVED for session",
					String.valueOf(session.getId())));
		}
		// Anything other than a raw IoBuffer has already been decoded elsewhere, so it passes
		// straight to the next filter.
		if (!(message instanceof IoBuffer))
		{
			nextFilter.messageReceived(session, message);
			return;
		}
		IoBuffer in = (IoBuffer) message;
		// decode normally drains the buffer in one pass. Another pass happens when an exception
		// left bytes behind after some progress.
		while (in.hasRemaining())
		{
			// The start position is kept so that a failure's hex dump covers the bytes of this
			// attempt.
			int oldPos = in.position();
			try
			{
				decode(session, in, nextFilter);
			}
			catch (Throwable t)
			{
				ProtocolDecoderException pde;
				if (t instanceof ProtocolDecoderException)
				{
					pde = (ProtocolDecoderException) t;
				}
				else
				{
					pde = new ProtocolDecoderException(t);
				}
				// The position is restored after taking the dump, so the progress check below sees
				// where decoding really stopped.
				if (pde.getHexdump() == null)
				{
					// Generate a message hex dump
					int curPos = in.position();
					in.position(oldPos);
					pde.setHexdump(in.getHexDump());
					in.position(curPos);
				}
				nextFilter.exceptionCaught(session, pde);
				// If no bytes were consumed, retrying would fail the same way on the same bytes,
				// so the loop ends here.
				if (in.position() == oldPos)
				{
					break;
				}
			}
		}
	}

	public final void decode(IoSession session, IoBuffer in, NextFilter nextFilter) throws Exception
	{
		if (codec == null)
		{
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("codec.is.null"));
			return;
		}
		BufferedRandomAccessStream source = null;
		BufferedRandomAccessStream target = null;
		InputStream sourceIn = null;
		OutputStream targetOut = null;
		try
		{
			InputStream input = in.asInputStream();
			// Without mappers, the codec reads the IoBuffer directly. With mappers, the whole
			// chunk is first copied into source.
			if (mappers.size() > 0)
			{
				source = BufferedRandomAccessStream.getInstance(depth);
				target = BufferedRandomAccessStream.getInstance(depth);
				BufferedRandomAccessStreamUtil.load(source, input);
				input = null;
				// Decoding applies the mappers in insertion order. The encode side uses the
				// reverse order, so mappers[0] forms the outermost layer on the wire.
				for (StreamMapper mapper : decodeAdapter.getValue())
				{
					sourceIn = source.getInputStream();
					targetOut = target.getOutputStream();
					mapper.decode(session, sourceIn, targetOut);
					ObjectFinalizer.close(sourceIn);
					ObjectFinalizer.close(targetOut);
					// If a mapper produced nothing, for example because it is still buffering a
					// partial frame of its own, the chain stops here. The pending bytes wait
					// inside that mapper's session buffer.
					if (target.getRemain() <= 0)
					{
						return;//目标流为空
					}
					// The two buffers swap roles, so this mapper's output becomes the next source,
					// and the old source is reset to collect the next output. With mappers A and
					// B, the data flows source→A→target, then swap, then B's output lands in
					// target, then swap again, leaving the final data in source.
					BufferedRandomAccessStream tmp = target;
					target = source;
					source = tmp;
					target.reset();
				}
				input = source.getInputStream();//最后的结果数据
			}
			if (input == null)// 数据不能解码时为空
			{
				return;
			}
			Object obj = null;
			try
			{
				// The loop keeps asking the codec until it returns null, so a chunk that carries
				// several frames yields several messageReceived events.
				codec.decodeStart(session);
				while ((obj = codec.decode(session, input)) != null)
				{
					nextFilter.messageReceived(session, obj);
				}
			}
			finally
			{
				// decodeFinish runs even when decoding or a downstream filter throws.
				codec.decodeFinish(session);
				ObjectFinalizer.close(input);
			}
		}
		finally
		{
			// Because of the swaps, either variable may hold either buffer, so both are closed.
			ObjectFinalizer.close(source);
			ObjectFinalizer.close(target);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void filterWrite(final NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
			throws Exception
	{
		Object message = writeRequest.getMessage();
		// Bypass the encoding if the message is contained in a IoBuffer, as it has already been encoded
		// or if it's a FileRegion
		if ((message instanceof IoBuffer) || (message instanceof FileRegion))
		{
			nextFilter.filterWrite(session, writeRequest);
			return;
		}
		try
		{
			encode(session, writeRequest, nextFilter);
		}
		catch (Throwable thw)
		{
			// An encode failure is reported through ExceptionGW.filterThrowable, together with the
			// message's text.
			ExceptionGW.filterThrowable(
					ResourceContext.getBundledMessage("session.encode.error", String.valueOf(message)),
					thw);
		}
	}

	private final void encode(IoSession session, WriteRequest writeRequest, NextFilter nextFilter)
			throws Exception
	{
		Object message = writeRequest.getMessage();
		if (DebugEchoEvent.isEnable())
		{
			DebugEchoEvent.fire(ResourceContext.getBundledMessage("encode.start", String.valueOf(message)));
		}
		BufferedRandomAccessStream source = null;
		BufferedRandomAccessStream target = null;
		InputStream stream = null;
		InputStream sourceIn = null;
		OutputStream targetOut = null;
		try
		{
			// The codec writes the encoded object into source, which then serves as the first
			// mapper's input.
			source = BufferedRandomAccessStream.getInstance(depth);
			targetOut = source.getOutputStream();
			codec.encode(session, message, targetOut);
			ObjectFinalizer.close(targetOut);// 必须关闭BufferedRandomAccessStream的
												// outputstream使其开始执行数据合并操作
			if (mappers.size() > 0)
			{
				target = BufferedRandomAccessStream.getInstance(depth);
				for (StreamMapper mapper : encodeAdapter.getValue())
				{
					sourceIn = source.getInputStream();
					targetOut = target.getOutputStream();
					mapper.encode(session, sourceIn, targetOut);
					ObjectFinalizer.close(sourceIn);
					ObjectFinalizer.close(targetOut);
					// Breaking before the swap leaves source holding this mapper's input, and that
					// input is what gets written.
					if (target.getRemain() <= 0)
					{
						break;
					}
					BufferedRandomAccessStream tmp = target;
					target = source;
					source = tmp;
					target.reset();
				}
			}
			stream = source.getInputStream();
			IoBufferAllocator allocator = ExtendDelegator.getTypedAttribute(session, SessionConstant.IO_BUFFER_ALLOCATOR, IoBufferAllocator.class);

			// A session-specific allocator is used when the session carries one. Either way, the
			// buffer is sized to all remaining encoded bytes up front.
			IoBuffer buffer = (null == allocator) ?
					IoBuffer.allocate(stream.available()) :
						allocator.allocate(stream.available(), false);
			byte[] array = null;
			try
			{
				array = ResourceContext.getByteArray(10);// 1K
				int size = -1;
				while ((size = stream.read(array)) > 0)
				{
					buffer.put(array, 0, size);
				}
				// The flip sets the limit to the bytes written and the position to zero, so the
				// next filter reads the data from the start.
				buffer.flip();
			}
			finally
			{
				ResourceContext.recycleByteArray(array);
			}
			// The wrapper carries the encoded buffer downstream and remembers the caller's request
			// for messageSent.
			nextFilter.filterWrite(session, new EncodedWriteRequest(writeRequest, buffer));
			if (DebugEchoEvent.isEnable())
			{
				DebugEchoEvent.fire(ResourceContext
						.getBundledMessage("encode.finish", String.valueOf(message)));
			}
		}
		finally
		{
			ObjectFinalizer.close(source);
			ObjectFinalizer.close(target);
		}
	}

	/** {@inheritDoc} */
	@Override
	public final void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest)
			throws Exception
	{
		// The wrapper is unwrapped so that upstream filters and the handler see the request they
		// submitted, not the encoded one.
		if (writeRequest instanceof EncodedWriteRequest)
		{
			EncodedWriteRequest wrappedRequest = (EncodedWriteRequest) writeRequest;
			nextFilter.messageSent(session, wrappedRequest.originalRequest);
		}
		else
		{
			nextFilter.messageSent(session, writeRequest);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void sessionClosed(final NextFilter nextFilter, IoSession session) throws Exception
	{
		// Per-session buffers are released before the close event moves on.
		disposeCodec(session);
		nextFilter.sessionClosed(session);
	}

	/**
	 * This is a write request for the encoded IoBuffer. It is built with null future and
	 * destination and keeps the original request. isEncoded returns true to mark the message as
	 * already encoded.
	 */
	private static class EncodedWriteRequest extends DefaultWriteRequest
	{
		final WriteRequest originalRequest;

		public EncodedWriteRequest(WriteRequest writeRequest, Object encodedMessage)
		{
			super(encodedMessage, null, null);
			originalRequest = writeRequest;
		}

		/** {@inheritDoc} */
		@Override
		public WriteRequest getOriginalRequest()
		{
			return originalRequest;
		}

		/** {@inheritDoc} */
		@Override
		public boolean isEncoded()
		{
			return true;
		}
	}

	/**
	 * This is the size depth of the temporary buffers created for each decode and encode call.
	 */
	@MemberField
	private int depth = 14;

	/**
	 * The adapter builds a snapshot array of the mappers in insertion order. It is reset whenever
	 * the list changes, so the next use rebuilds it.
	 */
	final AtomicReferenceAdapter<StreamMapper[]> decodeAdapter = new AtomicReferenceAdapter<StreamMapper[]>()
	{
		@Override
		protected final StreamMapper[] make()
		{
			int length = mappers.size();
			return mappers.toArray(new StreamMapper[length]);
		}
	};

	/**
	 * This is the same snapshot reversed, so encoding applies the mappers opposite to decoding.
	 */
	final AtomicReferenceAdapter<StreamMapper[]> encodeAdapter = new AtomicReferenceAdapter<StreamMapper[]>()
	{
		@Override
		protected final StreamMapper[] make()
		{
			int length = mappers.size();
			StreamMapper[] elms = mappers.toArray(new StreamMapper[length]);
			ArrayUtilities.revers(elms);
			return elms;
		}
	};

	/**
	 * The list order defines the decode order, and the reverse of it defines the encode order.
	 */
	private final ArrayList<StreamMapper> mappers = new ArrayList<StreamMapper>();

	public final void addStreamMapper(StreamMapper mapper)
	{
		// An index of -1 appends the mapper at the end of the chain.
		addStreamMapper(-1, mapper);
	}

	public final void addStreamMapper(int index, StreamMapper mapper)
	{
		try
		{
			if (index < 0)
			{
				mappers.add(mapper);
			}
			else
			{
				mappers.add(index, mapper);
			}
		}
		finally
		{
			// Both cached arrays are dropped after every change attempt, so the next decode or
			// encode uses the current list.
			decodeAdapter.reset();
			encodeAdapter.reset();
		}
	}

	public final void removeMapper(StreamMapper mapper)
	{
		try
		{
			mappers.remove(mapper);
		}
		finally
		{
			decodeAdapter.reset();
			encodeAdapter.reset();
		}
	}

	/**
	 * decode reports an error through ExceptionGW and skips the work while this is null.
	 */
	private ObjectCodec codec = null;

	public final void setCodec(ObjectCodec codec)
	{
		this.codec = codec;
	}
}
