package world.dragon.net.nio;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IoSession;

public final class ExtendDelegator {

	public static final MessageProcessorContext extractMessageProcessorContext(final IoSession session) {
		return ExtendDelegator.extractMessageProcessorContext(session.getService());
	}
	
	public static final MessageProcessorContext extractMessageProcessorContext(final IoService service) {
		if (service instanceof IoServiceEx) {
			return ((IoServiceEx) service).getMessageProcessorContext();
		}
		else
			return null;
	}
	
}
