/*
 * Keeps a static registry of named NioConnector instances. create() starts a new connector,
 * registers it under a name that must be unused and records the first address. Every other call
 * looks up the name and fails with a RuntimeException when it is unknown, then delegates. send()
 * adds an optional retry loop around NioConnector.request().
 */
package world.dragon.net.nio;

import java.net.SocketAddress;

import world.dragon.lang.ResourceContext;
import world.dragon.net.nio.transaction.TransactionTimeoutException;
import world.dragon.util.ArrayMap;

public final class NioConnectorDelegator {
	private final static ArrayMap<String, NioConnector> channel = new ArrayMap<String, NioConnector>();
	
	public final static void create(String name, SocketAddress addr){
		create(name).connect(addr);
	}
	public final static void connect(String name, SocketAddress addr){
		connector(name).connect(addr);	
	}
	public final static void disconnect(String name, SocketAddress addr){
		connector(name).disconnect(addr);
	}
	public final static void subscribe(String name, NioConnector.Subscriber sub){
		connector(name).subscribe(sub);	
	}
	public final static void cancelSubscribe(String name, NioConnector.Subscriber sub){
		connector(name).cancelSubscribe(sub);	
	}
	/**
	 * The connector is started before it is registered, so a looked-up connector is always
	 * started.
	 */
	private final static NioConnector create(String name){
		NioConnector connector = null;
		synchronized(channel){
			connector = channel.get(name);
			if(connector != null) throw new RuntimeException(ResourceContext.getBundledMessage("already.regist.channel", name));
			connector = new NioConnector();
			connector.start();
			channel.put(name, connector);
		}
		return connector;
	}

	private final static NioConnector connector(String name){
		NioConnector connector = channel.get(name);
		if(connector == null) throw new RuntimeException(ResourceContext.getBundledMessage("unregist.channel", name));
		return connector;
	}
	
	public final static Object send(String name, Object message, long timeout)
	throws TransactionTimeoutException, AvailableConnectionExhaustedException {
		return send(connector(name), message, timeout);
	}
	
	/**
	 * Retries only when the KEY_AUTO_RETRY attribute is set. Timeout and exhaustion exceptions are
	 * rethrown at once. Other failures retry until the deadline or four attempts, and stop early
	 * when two failures in a row share a class. For example, two IllegalStateExceptions throw,
	 * wrapping the first. A timeout of zero or less gives no retry.
	 */
	private final static Object send(NioConnector connector, Object message, long timeout)
	throws TransactionTimeoutException, AvailableConnectionExhaustedException {
		boolean retry = connector.getAttribute(ChannelConstant.KEY_AUTO_RETRY) != null;
		long limit = System.currentTimeMillis() + timeout;
		Throwable stack = null;
		int count = 0;
		while(true){
			try {
				return connector.request(message, timeout);
			} catch (TransactionTimeoutException e) {
				throw e;
			} catch (AvailableConnectionExhaustedException e) {
				throw e;
			} catch (Throwable thw) {
				if(stack != null && stack.getClass().equals(thw.getClass())) throw new RuntimeException("unknown.exception", stack);
				stack = thw;
				if( ! retry || System.currentTimeMillis() >= limit || count++ >= 3)
					throw new RuntimeException("unknown.exception", thw);
			}
		}
	}
}
