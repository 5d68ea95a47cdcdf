/*
 * Wraps an NioConnector as a request client. The constructor creates it with a charset, starts it
 * and connects to each given address; the defaults are UTF-8 and a 60-second timeout. Each request
 * is wrapped in a LogicCommand and sent through send, which retries a limited number of times. A
 * reply of type 1 is unwrapped to its argument. The CommonRequest variant turns other failures
 * into a RequestInvokeException, while timeout and exhausted-connection exceptions pass through
 * unchanged. A per-thread retry attribute, when set, turns off retrying for the next send.
 */
package world.dragon.service.bpel.connector;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import world.dragon.lang.FilteredException;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.logic.LogicCommand;
import world.dragon.net.nio.AvailableConnectionExhaustedException;
import world.dragon.net.nio.NioConnector;
import world.dragon.net.nio.transaction.TransactionTimeoutException;
import world.dragon.util.ISelector;
import world.dragon.util.param.CommonRequest;
import world.dragon.util.param.CommonResponse;
import world.dragon.util.param.RequestInvokeException;

public final class Connector implements Closeable {
	final NioConnector connector;

	final SocketAddress[] address;

	/**
	 * This timeout, in milliseconds, is used by the overloads that take none and by begin, commit,
	 * rollback and ping.
	 */
	final long defaultTimeout;

	public Connector(String ip, int port) {
		this("UTF-8", new InetSocketAddress(ip, port));
	}

	public Connector(String charset, String ip, int port) {
		this(charset, new InetSocketAddress(ip, port));
	}

	public Connector(SocketAddress address) {
		this("UTF-8", address);
	}

	public Connector(String charset, SocketAddress address) {
		this(charset, new SocketAddress[] { address }, 60000L);
	}

	public Connector(String ip, int port, long timeout) {
		this("UTF-8", ip, port, timeout);
	}

	public Connector(String charset, String ip, int port, long timeout) {
		this(charset, new SocketAddress[] { new InetSocketAddress(ip, port) }, timeout);
	}

	public Connector(String charset, SocketAddress[] address, long timeout) {
		this.address = address;

		this.defaultTimeout = timeout;

		this.connector = new NioConnector(charset);

		// Starting in the constructor means connection attempts begin as soon as the object
		// exists.
		this.start();
	}

	/**
	 * Milliseconds since the last CommonRequest call finished, or since construction. The
	 * Object-returning request does not update tranTime.
	 */
	public final long getIdleTime() {
		return System.currentTimeMillis() - tranTime;
	}

	long tranTime = System.currentTimeMillis();

	/**
	 * Overloads without a context use "jdbc-bpel-process".
	 */
	public final synchronized CommonResponse request(String id, CommonRequest request) {
		return this.request("jdbc-bpel-process", id, request, defaultTimeout);
	}

	public final synchronized CommonResponse request(String id, CommonRequest request, long timeout) {
		return this.request("jdbc-bpel-process", id, request, timeout);
	}

	public final synchronized CommonResponse request(String context, String id, CommonRequest request) {
		return this.request(context, id, request, defaultTimeout);
	}

	/**
	 * Sends the request sheet and fills a fresh response from the reply. Failures other than
	 * timeout or exhausted connections become the response's error message. That message is then
	 * thrown after the response is closed, so callers get either a filled response or an
	 * exception.
	 */
	public final synchronized CommonResponse request(String context, String id, CommonRequest request, long timeout) {
		CommonResponse response = new CommonResponse();

		ISelector selector = null;
		Object obj = null;
		try {
			obj = request(context, id, request.getSheet(), timeout);

			response.assignResult(obj);
		} catch (final TransactionTimeoutException e) {
			throw e;
		} catch (final AvailableConnectionExhaustedException e) {
			throw e;
		} catch (final Throwable thw) {
			response.setErrorMessage(ResourceContext.getBundledMessage("invoke.error", id), thw);
		} finally {
			ObjectFinalizer.close(selector);
			// The reply object is finalized in every outcome, after assignResult has used it, and
			// tranTime is refreshed even when the call failed.
			ObjectFinalizer._finalize(obj);
			tranTime = System.currentTimeMillis();
		}

		RequestInvokeException ex = response.getErrorMessage();
		if (ex != null) {
			ObjectFinalizer.close(response);

			throw ex;
		}

		return response;
	}

	/**
	 * Unwraps RequestInvokeException and FilteredException causes recursively. For example, a
	 * RequestInvokeException wrapping a FilteredException wrapping an IOException yields the
	 * IOException. A wrapper with no cause yields null.
	 */
	public static final Throwable filter(Throwable thw) {
		if (thw instanceof RequestInvokeException) {
			return filter(((RequestInvokeException) thw).getCause());
		} else if (thw instanceof FilteredException) {
			return filter(thw.getCause());
		} else {
			return thw;
		}
	}

	/**
	 * The key is the class name plus "-retry" and is registered with ThreadAttribute when the
	 * class loads.
	 */
	public static final String THREAD_KEY_RETRY = Connector.class.getName().concat("-retry");

	static {
		ThreadAttribute.regist(THREAD_KEY_RETRY, "thread.attribute.index.connector.retry");
	}

	public final void connect() {
	}

	/**
	 * Connections are requested in array order after the NioConnector has started.
	 */
	public final void start() {
		connector.start();
		for (SocketAddress addr : address) {
			connector.connect(addr);
		}
	}

	public final void stop() {
		connector.stop();
	}

	/**
	 * A LogicCommand reply must have type 1; its argument is extracted and the command closed. Any
	 * other type raises a RuntimeException naming the type. A reply that is not a LogicCommand is
	 * returned as is.
	 */
	public final synchronized Object request(String context, String id, Object argument, long timeout)
			throws Exception {
		LogicCommand req = new LogicCommand(context, id, argument, timeout);
		Object receive = send(req, timeout);

		Object obj;
		if (receive instanceof LogicCommand) {
			LogicCommand res = (LogicCommand) receive;

			if (res.getType() == 1) {
				try {
					obj = res.extractArgument();
				} finally {
					ObjectFinalizer.close(res);
				}
			} else {
				throw new RuntimeException(ResourceContext.getBundledMessage("receive.invalid.response", String
						.valueOf(res.getType())));
			}
		} else {
			obj = receive;
		}

		return obj;
	}

	public final void resetConnection() {
		this.connector.resetConnections();
	}

	/**
	 * These calls send a fixed command with defaultTimeout and discard the reply.
	 */
	public void begin() {
		this.send(LogicCommand.BEGIN_TRAN, defaultTimeout);
	}

	public void commit() {
		this.send(LogicCommand.COMMIT, defaultTimeout);
	}

	public void rollback() {
		this.send(LogicCommand.ROLLBACK, defaultTimeout);
	}

	public void ping() {
		this.send(LogicCommand.PING, defaultTimeout);
	}

	public void finish() {
	}

	/**
	 * close does nothing here; stop is what shuts the NioConnector down.
	 */
	public void close() throws IOException {
	}

	private final Object send(Object message, long timeout) throws TransactionTimeoutException,
			AvailableConnectionExhaustedException {
		// Removing the attribute makes it apply to this call only; when it is present, the first
		// failure ends the loop.
		Object retry = ThreadAttribute.removeAttribute(THREAD_KEY_RETRY);

		// Each attempt still receives the full timeout, so the time spent across retries can
		// exceed it.
		long limit = System.currentTimeMillis() + timeout;

		Throwable stack = null;
		int count = 0;
		while (true) {
			try {
				return connector.request(message, timeout);
			} catch (final TransactionTimeoutException e) {
				throw e;
			} catch (final AvailableConnectionExhaustedException e) {
				throw e;
			} catch (final Throwable thw) {
				// A failure of the same class as the previous one stops retrying at once. A new
				// class is retried while time remains, at most three times. For example,
				// IOException then IOException gives two attempts, while IOException,
				// SocketException, IOException, SocketException gives four.
				if (stack == null || !stack.getClass().equals(thw.getClass())) {
					stack = thw;

					if (retry != null) {
						break;
					}

					if (System.currentTimeMillis() < limit) {
						if (count++ < 3) {
							continue;
						}
					}
				}

				break;
			}
		}

		// The last distinct failure becomes the cause of the thrown exception.
		throw new RuntimeException("unknown.exception", stack);
	}
}
