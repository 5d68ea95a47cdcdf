/*
 * Base MINA handler that turns every callback into one numeric event code and routes it through
 * fire0. fire0 logs the event, optionally broadcasts it as an NIONetworkEvent, and then calls the
 * subclass's fire. The callbacks are final, so subclasses react only through fire. The logging and
 * event flags start as false and gate the debug log and the broadcast.
 */
package world.dragon.net.nio;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

import world.dragon.annotation.MemberField;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.Descripter;

public abstract class IoHandlerExtAdapter implements IoHandler {

	protected IoHandlerExtAdapter() {
		super();
	}

	protected abstract void fire(int type, IoSession session, Object arg)
			throws Exception;

	@MemberField
	protected boolean logging = false;

	@MemberField
	protected boolean event = false;

	@MemberField
	protected boolean transaction = false;

	private final void fire0(int type, IoSession session, Object arg)
			throws Exception {
		// Code 1, from exceptionCaught, is always logged as an error; every other code is logged
		// at debug level only when logging is true.
		switch (type) {
		case 1: // exception caught
			CommonLogGW.error(ResourceContext
					.getBundledMessage("session.event",
							NIONetworkEvent.getEventName(type),
							Descripter.makeDescription(session),
							Descripter.makeDescription(arg)));
			break;
		default:
			if (logging)
				CommonLogGW.debug(ResourceContext.getBundledMessage(
						"session.event", NIONetworkEvent.getEventName(type),
						Descripter.makeDescription(session),
						Descripter.makeDescription(arg)));
		}
		// The broadcast runs before the subclass's fire, so an exception thrown by the broadcast
		// call keeps fire from running.
		if (event)
			NIONetworkEvent.fireTypedEvent(type, session, arg);
		this.fire(type, session, arg);
	}

	@Override
	public final void sessionCreated(IoSession session) throws Exception {
		// Codes used here: 1 exception, 2 received, 3 sent, 4 closed, 5 created, 9 opened; idle
		// codes come from ExtendDelegator.getCode.
		fire0(5, session, null);
	}

	@Override
	public final void sessionOpened(IoSession session) throws Exception {
		fire0(9, session, null);
	}

	@Override
	public final void sessionClosed(IoSession session) throws Exception {
		fire0(4, session, null);
	}

	@Override
	public final void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		// The idle status is passed as the argument, so the log and the event both carry it.
		fire0(ExtendDelegator.getCode(status), session, status);
	}

	@Override
	public final void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		fire0(1, session, cause);
	}

	@Override
	public final void messageReceived(IoSession session, Object message)
			throws Exception {
		fire0(2, session, message);
	}

	@Override
	public final void messageSent(IoSession session, Object message)
			throws Exception {
		fire0(3, session, message);
	}

}
