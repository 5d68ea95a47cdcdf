/*
 * Dispatches received control messages by code. A ping is reported and answered with the shared
 * pong. A pong is reported. A disconnect closes the session, and assign-charset stores the charset
 * on the session. A request forwards its payload to another processor. Every path returns true, so
 * unknown codes are accepted with no action.
 */
package world.dragon.net.nio.object;

import org.apache.mina.core.session.IoSession;

import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.net.nio.ChannelConstant;
import world.dragon.net.nio.MessageProcessor;
import world.dragon.net.nio.NIONetworkEvent;

public final class ControlMessageProcessor extends MessageProcessor<ControlMessage> {
	public ControlMessageProcessor() {
		super(ControlMessage.class);
	}

	@Override
	public final boolean handle(final IoSession session, final ControlMessage message) {
		switch (message.getCode()) {
		case ControlMessage.PING:
			NIONetworkEvent.sessionReceivePing(session);

			// RESPONSE
			session.write(ControlMessage.MSG_PONG);
			return true;
		case ControlMessage.PONG:
			NIONetworkEvent.sessionReceivePong(session);
			return true;
		case ControlMessage.DISCONNECT:
			// No reply is sent. close(true) closes the session without waiting for queued writes.
			CommonLogGW.info(ResourceContext.getBundledMessage("receive.disconnect", session.toString()));

			// NO RESPONSE
			session.close(true);
			return true;
		case ControlMessage.ASSIGN_CHARSET: {
			final String charset = message.getStringAttribute(ControlMessage.KEY_CHARSET);
			session.setAttribute(ChannelConstant.KEY_SESSION_CHARSET, charset);
			return true;
		}
		case ControlMessage.REQUEST: {
			final String processorName = message.getStringAttribute(ControlMessage.KEY_REQUEST_PROCESSOR);
			final Object requestMessage = message.getAttribute(ControlMessage.KEY_REQUEST_MESSAGE);

			if (processorName == null && requestMessage == null) {
				throw new RuntimeException(ResourceContext.getBundledMessage("processor.and.message.attribute.is.null"));
			}

			// With no processor name the target is looked up from the payload, otherwise it is
			// searched by name. A target equal to this processor would loop the message back here,
			// so it is rejected.
			final MessageProcessor processor = (processorName == null ? getContext().lookup(requestMessage) : getContext().search(processorName));

			if (processor == this) {
				throw new RuntimeException(ResourceContext.getBundledMessage("duplicate.process.step"));
			}

			// When only a processor name is given, the control message itself is passed on.
			processor.handle(session, requestMessage == null ? message : requestMessage);
			return true;
		}
		}

		return true;
	}
}
