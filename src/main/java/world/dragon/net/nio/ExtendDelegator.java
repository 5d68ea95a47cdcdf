/*
 * Static helpers that fetch the MessageProcessorContext from a session's service, read a session
 * attribute converted to a requested type, and map a MINA idle status to an event code.
 */
package world.dragon.net.nio;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import world.dragon.util.TypeConvertUtil;

public final class ExtendDelegator {

	public static final MessageProcessorContext extractMessageProcessorContext(final IoSession session) {
		return ExtendDelegator.extractMessageProcessorContext(session.getService());
	}
	
	public static final MessageProcessorContext extractMessageProcessorContext(final IoService service) {
		// Services that do not implement IoServiceEx yield null, so callers must handle a missing
		// context.
		if (service instanceof IoServiceEx) {
			return ((IoServiceEx) service).getMessageProcessorContext();
		}
		else
			return null;
	}

	public static final <T> T getTypedAttribute(final IoSession session, final Object key, final Class<T> type) {
		return TypeConvertUtil.convert(session.getAttribute(key), type, false);
	}

	/** the network event code of an idle status */
	public static final int getCode(final IdleStatus status) {
		// Any status other than reader or writer idle, including null, maps to the both-idle code.
		return IdleStatus.READER_IDLE == status ? IoServiceConstant.TYPE_READER_IDLE
				: IdleStatus.WRITER_IDLE == status ? IoServiceConstant.TYPE_WRITER_IDLE : IoServiceConstant.TYPE_BOTH_IDLE;
	}

}
