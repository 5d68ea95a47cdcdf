package world.dragon.net.nio.codec;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;

import world.dragon.annotation.MemberField;
import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.io.BufferedRandomAccessStreamUtil;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.net.nio.ExtendDelegator;
import world.dragon.net.nio.SessionDependControl;

/**
 * 计算器接口。流计算器的主要作用有两个：一是对源流按照指定算法进行
 * 计算（如加密/解密）生成新的流，二是除了需要对流本身进行计算之外，
 * 还需要对源流按照指定规则进行合理性检查，以筛除不规范的流（如黑名单网
 * 络chkid{@link ChkIdMapper}）
 * 
 */
public abstract class StreamMapper implements SessionDependControl
{
	/** session属性值：缓冲区 */
	private static final AttributeKey BUFFER = new AttributeKey(StreamMapper.class, "buffer");

	/**
	 * {@inheritDoc}
	 */
	public final void dispose(IoSession session)
	{
		// Finalizes the per-session buffer that extract created.
		ObjectFinalizer._finalize(session.getAttribute(BUFFER));
	}

	/**
	 * 解码数据流
	 * 
	 * @param session 当前会话
	 * @param in 源数据流
	 * @param out 目标数据流
	 * @return 是否可以进行解码
	 * @throws Exception
	 */
	public final boolean decode(IoSession session, InputStream in, OutputStream out) throws Exception
	{
		BufferedRandomAccessStream stream = extract(session);
		// Gather all readable input first, so a frame split across reads is joined with its
		// earlier part.
		while (in.available() > 0)
		{
			BufferedRandomAccessStreamUtil.load(stream, in);
		}
		boolean decoded = false;
		// One call may decode several complete frames; the return value is true if at least one
		// was decoded.
		while (canDecode(session, stream))
		{
			decoded = true;
			InputStream input = null;
			try
			{
				input = stream.getInputStream();
				decode0(session, input, out);
				// Close here and set input to null, so finally does not close it a second time;
				// then crop drops the decoded frame.
				ObjectFinalizer.close(input);
				input = null;
				stream.crop();
			}
			finally
			{
				ObjectFinalizer.close(input);
			}
		}
		return decoded;
	}

	/**
	 * 从session中提取缓冲流。如果缓冲流不存在则新建缓冲流
	 * 
	 * @param session 当前session
	 * @return 缓冲流
	 */
	private final BufferedRandomAccessStream extract(IoSession session)
	{
		BufferedRandomAccessStream stream = null;
		// Lock on the session so two threads cannot each create a buffer for the same session.
		synchronized (session)
		{
			stream = ExtendDelegator.getTypedAttribute(session, BUFFER, BufferedRandomAccessStream.class);
			if (stream == null)
			{
				// bufferDepth, 18 by default, is passed to getInstance.
				stream = BufferedRandomAccessStream.getInstance(bufferDepth);
				session.setAttribute(BUFFER, stream);
			}
		}
		return stream;
	}

	/**
	 * 判断是否可以解码
	 * 
	 * @param session
	 * @param stream
	 * @return 是否可以解码
	 */
	protected abstract boolean canDecode(IoSession session, BufferedRandomAccessStream stream);

	/**
	 * 解码出数据流
	 * 
	 * @param session 当前会话
	 * @param in 缓冲流
	 * @param out 目标流
	 * @throws Exception
	 */
	protected abstract void decode0(IoSession session, InputStream in, OutputStream out) throws Exception;

	/**
	 * 编码出数据流
	 * 
	 * @param session 当前会话
	 * @param in 源数据流
	 * @param out 目标数据流
	 * @throws Exception
	 */
	public abstract void encode(IoSession session, InputStream in, OutputStream out) throws Exception;

	@MemberField
	private int bufferDepth = 18;
}
