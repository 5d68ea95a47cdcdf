package world.dragon.kernel.jmx;

import world.dragon.lang.ResourceContext;

/**
 * 시스템내부 이벤트의 이름정보가 맞지않을때 발생하는 exception이다.
 * 
 * 
 * @see world.dragon.event.BroadcastEvent
 * @see world.dragon.lang.ResourceContext
 */
public final class InvalidEventNameException extends RuntimeException {
	private static final long serialVersionUID = 8134803376513611893L;

	public InvalidEventNameException(String eventName) {
		// The message comes from the bundle key event.name, with the rejected event name as its
		// argument.
		super(ResourceContext.getBundledMessage("event.name", eventName));
	}
}
