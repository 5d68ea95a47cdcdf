/*
 * Integer codes 1 through 12 for the session, message, idle and ping events of the I/O services,
 * plus a lookup map over them.
 */
package world.dragon.net.nio;

import world.dragon.util.ClassConstantsMap;

/**
 * network event codes of the io services, as NIONetworkEvent and IoHandlerExtAdapter fire them.
 */
public interface IoServiceConstant {

	public static final int TYPE_EXCEPTION_CAUGHT = 1;
	public static final int TYPE_MESSAGE_RECEIVED = 2;
	public static final int TYPE_MESSAGE_SENT = 3;
	public static final int TYPE_SESSION_CLOSED = 4;
	public static final int TYPE_SESSION_CREATED = 5;
	public static final int TYPE_READER_IDLE = 6;
	public static final int TYPE_WRITER_IDLE = 7;
	public static final int TYPE_BOTH_IDLE = 8;
	public static final int TYPE_SESSION_OPENED = 9;
	public static final int TYPE_CREATE_SESSION_ERROR = 10;
	public static final int TYPE_RECEIVE_PING = 11;
	public static final int TYPE_RECEIVE_PONG = 12;

	/**
	 * MAP is built from this interface and the TYPE_ prefix shared by every code above; a new code
	 * keeps that prefix and takes an unused number.
	 */
	public static final ClassConstantsMap MAP = new ClassConstantsMap(IoServiceConstant.class, "TYPE_");

}
