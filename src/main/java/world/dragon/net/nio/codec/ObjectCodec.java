package world.dragon.net.nio.codec;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.session.IoSession;

import world.dragon.net.nio.SessionDependControl;

/**
 * Per-session object codec. The filter calls decode repeatedly between decodeStart and
 * decodeFinish, and a null result ends the loop until more bytes arrive.
 */
public interface ObjectCodec<S, T> extends SessionDependControl
{
	/**
	 * 表示开始一次新的解码循环
	 * 
	 * @param session IoSession
	 */
	void decodeStart(IoSession session);

	/**
	 * 从输入流中解码对象
	 * 
	 * @param session IoSession
	 * @param in InputStream
	 * @return 从输入流中解码出的对象
	 * @throws Exception 解码操作异常
	 */
	T decode(IoSession session, InputStream in) throws Exception;

	/**
	 * 表示结束一次解码循环
	 * 
	 * @param session IoSession
	 */
	void decodeFinish(IoSession session);

	void encode(IoSession session, S obj, OutputStream out) throws Exception;
}
