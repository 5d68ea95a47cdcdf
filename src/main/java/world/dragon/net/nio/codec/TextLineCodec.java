/*
 * Splits buffered bytes into text lines at each '\n' and turns every line into a trimmed String in
 * the configured charset, which drops a trailing '\r' as well as surrounding spaces. decode
 * returns null while no newline is buffered. After returning a line, it moves the read point past
 * the newline and crops the buffer, so repeated calls walk through the lines one at a time. encode
 * trims the text and appends CRLF. The buffer depth is 10 instead of the inherited 14.
 */
package world.dragon.net.nio.codec;

import java.io.OutputStream;

import org.apache.mina.core.session.IoSession;

import world.dragon.annotation.MemberField;
import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.io.BufferedRandomAccessStreamUtil;
import world.dragon.lang.Constant;
import world.dragon.lang.ResourceContext;
import world.dragon.util.BitsUtil;

/**
 * 文本行解码器
 * 
 */
@Deprecated
public final class TextLineCodec extends PushBackCodec<String, String>
{
	public TextLineCodec()
	{
		super(10);
	}

	public TextLineCodec(String charset)
	{
		this();
		this.charset = charset;
	}

	@Override
	public void decodeFinish(IoSession session)
	{
	}

	@Override
	protected boolean isAbleToDecode(IoSession session, BufferedRandomAccessStream stream)
	{
		return true;
	}

	/** {@inheritDoc} */
	@Override
	protected final String decode(IoSession session, BufferedRandomAccessStream stream) throws Exception
	{
		long lStart = stream.getCurrentReadPoint();
		int iStart = BitsUtil.getInteger(lStart);
		// The newline search starts at the current read point. A negative result means the line is
		// still incomplete, so decode waits.
		int index = stream.findPattern(iStart, new byte[] { '\n' });
		if (index < 0)
		{
			return null;
		}
		// The line length includes the newline. For example, a read point of 5 and a newline at
		// index 9 give 9 + 1 - 5 = 5 bytes.
		int length = index + 1 - iStart;
		byte[] buffer = null;
		try
		{
			buffer = ResourceContext.getByteArray(BitsUtil.getDepth(length));
			BufferedRandomAccessStreamUtil.sampling(stream, lStart, buffer, 0, length);
			// Moving past the newline before cropping keeps the consumed line out of the next
			// search.
			stream.setReadPoint(lStart + length);
			stream.crop();
			return new String(buffer, 0, length, charset).trim();
		}
		finally
		{
			ResourceContext.recycleByteArray(buffer);
		}
	}

	public final void encode(IoSession session, String obj, OutputStream out) throws Exception
	{
		// Trimming before appending CRLF prevents a trailing line break in the text from doubling
		// up.
		byte[] bytes = obj.trim().concat("\r\n").getBytes(charset);
		out.write(bytes);
	}

	@MemberField
	String charset = Constant.FILE_ENCODING;
}
