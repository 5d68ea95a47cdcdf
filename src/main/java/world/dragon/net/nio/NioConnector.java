/*
 * Keeps a set of client socket addresses and sends objects and blocking request/reply transactions
 * through whichever one session is connected, using Apache MINA. Incoming messages go to
 * registered subscribers. The constructor builds the codec and transaction filters, and start()
 * creates the socket connector and installs those filters. connect() only records an address with
 * a placeholder session. Sockets are opened lazily by getActiveSession(), which requires start()
 * to have run and sends the charset control message before a new session is stored. All access to
 * the sessions map synchronizes on the map itself.
 */
package world.dragon.net.nio;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;

import world.dragon.io.SocketEstablisheFailException;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.net.nio.codec.GZIPCompressStreamMapper;
import world.dragon.net.nio.codec.SequencialCodecFilter;
import world.dragon.net.nio.codec.SizeIndexObjectCodec;
import world.dragon.net.nio.object.ControlMessage;
import world.dragon.net.nio.transaction.NIOTransactionFilter;
import world.dragon.net.nio.transaction.TransactionRequest;
import world.dragon.net.nio.transaction.TransactionTimeoutException;
import world.dragon.net.nio.transport.SocketConnectorImpl;
import world.dragon.util.ArrayMap;
import world.dragon.util.Descripter;
import world.dragon.util.TypeConvertUtil;
import world.dragon.util.UniqueKey;

public final class NioConnector extends IoHandlerExtAdapter {

	/**
	 * Both filters are built once in the constructor and added to every new connector that start()
	 * creates.
	 */
	final SequencialCodecFilter codecFilter;
	final NIOTransactionFilter trFilter;

	SocketConnectorEx connector;
	/**
	 * This placeholder is the map value for registered addresses that have no live socket, so the
	 * loops can call isConnected() without null checks.
	 */
	private final IoSession NULL_SESSION;

	/**
	 * Per-connector attributes, holding the charset and the subscriber list.
	 */
	private final transient ArrayMap<AttributeKey, Object> attr = new ArrayMap<AttributeKey, Object>();
	
	public NioConnector() {
		this("UTF-8", DEFAULT_CONNECT_TIMEOUT);
	}
	public NioConnector(String charset) {
		this(charset, DEFAULT_CONNECT_TIMEOUT);
	}
	
	public NioConnector(String charset, long connectTimeout){
		this.charset = charset; 
		// This charset control message is sent synchronously on every freshly opened session
		// inside getActiveSession(), before the session replaces the placeholder.
		this.charsetReq = new ControlMessage((byte) 4);
		this.charsetReq.setAttribute("KEY_CHARSET", charset);
		this.defaultTimeOut = connectTimeout;
		this.trFilter = new NIOTransactionFilter();
		this.codecFilter = new SequencialCodecFilter();
		this.codecFilter.setCodec(new SizeIndexObjectCodec());
		this.codecFilter.addStreamMapper(new GZIPCompressStreamMapper());
		// placeholder session that always reports itself as disconnected
		NULL_SESSION = (IoSession) Proxy.newProxyInstance(NioConnector.class.getClassLoader(), new Class<?> []{IoSession.class}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// Every other method on the proxy, including close and write, does nothing and
				// returns null.
				if(method.getName().equals("isConnected")) return false;
				return null;
			}
		});
		setAttribute(ChannelConstant.KEY_SESSION_CHARSET, charset);	//	charset setting.
	}
	
	/**
	 * connect() here only registers the address and does not call start(), so start() must still
	 * be called before sending.
	 */
	public NioConnector(String charset, String ip, int port, long connectTimeout) throws UnknownHostException{
		this(charset, connectTimeout);
		this.connect(ip, port);
	}

	public final void setAttribute(AttributeKey key, Object value) {
		this.attr.put(key, value);
	}

	public final Object getAttribute(AttributeKey key) {
		return this.attr.get(key);
	}

	public final <T> T getAttribute(AttributeKey key, Class<T> type) {
		return TypeConvertUtil.convert(getAttribute(key), type, false);
	}
	
	/**
	 * Calling start() twice has no effect. addLast puts "tr" after "codec", so the transaction
	 * filter sits closer to this handler.
	 */
	public final void start() {
		if(connector != null) return;
		connector = new SocketConnectorImpl();
		connector.setHandler(this);
		connector.getFilterChain().addLast("codec", codecFilter);
		connector.getFilterChain().addLast("tr", trFilter);
		connector.getSessionConfig().setBothIdleTime(1);	//	idle event runs the transaction timeout check.
		if(ConnectorEvent.isAvailable()) ConnectorEvent.fire(1);
	}
	/**
	 * Live sessions get a disconnect message and then close(false), which lets queued writes
	 * flush. A session event fires for every entry, placeholders included. Clearing the map
	 * forgets all addresses, unlike resetConnections().
	 */
	public final void stop() {
		if(connector == null) return;
		if(ConnectorEvent.isAvailable()) ConnectorEvent.fire(2);

		synchronized(sessions) {
			for(int i = 0, len = sessions.size(); i < len; i++) {
				IoSession session = sessions.getValueByIndex(i);
				if(session.isConnected()) {
					session.write(ControlMessage.MSG_DISCONNECT);
					session.close(false);
				}
				if(ConnectorEvent.isAvailable()) ConnectorEvent.fireSessionEvent(5, Descripter.makeDescription(session));
			}
			sessions.clear();
		}
		connector.dispose();
		connector = null;
	}
	
	public final boolean isStarted() {
		return connector != null;
	}

	/**
	 * Reports through ExceptionGW when start() has not been called.
	 */
	private final void checkActive(){
		if(connector == null) ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("cannot.connect.start.connector.first"));
	}

	public final void connect(String ip, int port) throws UnknownHostException {
		connect(new InetSocketAddress(InetAddress.getByName(ip), port));
	}

	/**
	 * Maps each address to its session in index order. The first connected entry in that order is
	 * the one that gets used.
	 */
	final ArrayMap<SocketAddress, IoSession>	sessions = new ArrayMap<SocketAddress, IoSession>();
	
	/**
	 * Closes live sessions but keeps each address registered, swapping in the placeholder at the
	 * same index so the next send reconnects.
	 */
	public final void resetConnections(){
		checkActive();
		synchronized(sessions) {
			for(int i = 0, len = sessions.size(); i < len; i++) {
				IoSession session = sessions.getValueByIndex(i);
				if(session.isConnected()){
					session.write(ControlMessage.MSG_DISCONNECT);
					session.close(false);
				}
				if(ConnectorEvent.isAvailable()) ConnectorEvent.fireSessionEvent(13, session.toString());
				sessions.put(sessions.getKeyByIndex(i), NULL_SESSION, i);
			}
		}
	}

	/**
	 * Does nothing if the address already has a connected session. Otherwise any stale session is
	 * closed at once and the placeholder stored. No socket is opened here.
	 */
	public final void connect(SocketAddress address){
		synchronized(sessions) {
			if( sessions.containsKey(address)){
				IoSession session = sessions.get(address);
				if(session != null){
					if(session.isConnected()){
						return;
					}
					session.close(true);
				}
			}
			if(ConnectorEvent.isAvailable()) ConnectorEvent.fireSessionEvent(11, Descripter.makeDescription(address));
			sessions.put(address, NULL_SESSION);
		}
	}

	/**
	 * The event fires even when the address was not registered.
	 */
	public final void disconnect(SocketAddress address) {
		synchronized(sessions) {
			IoSession session = sessions.remove(address);
			if(session != null) session.close(true);
			if(ConnectorEvent.isAvailable()) ConnectorEvent.fireSessionEvent(12, Descripter.makeDescription(address));
		}
	}
	
	/**
	 * Waits at most defaultTimeOut, ignoring interrupts, no matter what timeout the caller gave.
	 * On failure the future's exception, which may be null after a plain timeout, is wrapped in
	 * SocketEstablisheFailException.
	 */
	private final ConnectFuture connectorFor(SocketAddress address){
		ConnectFuture future = connector.connect(address);
		future.awaitUninterruptibly(this.defaultTimeOut);
		if(! future.isConnected()) {
			Throwable thw = future.getException();
			if(NIONetworkEvent.isAvailable()) NIONetworkEvent.createSessionError(address, thw);
			throw new SocketEstablisheFailException(address, thw);
		}
		if(ConnectorEvent.isAvailable()) ConnectorEvent.fireSessionEvent(3, Descripter.makeDescription(address));
		return future;
	}

	final ControlMessage charsetReq;
	final String charset;
	final long defaultTimeOut;
	
	/**
	 * Returns the first connected session without opening anything. Failing that, it opens a
	 * session for each registered address in order and returns the first whose charset handshake
	 * succeeds. The sessions lock is held throughout, so connect and disconnect calls from other
	 * threads wait.
	 */
	private final IoSession getActiveSession(long timeout)
	throws AvailableConnectionExhaustedException{
		checkActive();
		if(timeout <= 0) throw new IllegalArgumentException(ResourceContext.getBundledMessage("timeout.must.be.positive.value", String.valueOf(timeout)));
		
		AvailableConnectionExhaustedException acee = null;
		long limit = System.currentTimeMillis() + timeout;
		synchronized(sessions) {
			for(int i = 0, len = sessions.size(); i < len; i++) {
				IoSession session = sessions.getValueByIndex(i);
				if(session.isConnected()) {
					return session;
				}
			}
			int count = 0;
			// Rounds repeat until the deadline passes or three rounds are done, checked only after
			// a full round. With an empty map, three empty rounds end immediately and the "no
			// regist session infos" exception is thrown.
			while(true) {
				for(int i = 0, len = sessions.size(); i < len; i++) {
					IoSession ret = sessions.getValueByIndex(i);
					SocketAddress address = sessions.getKeyByIndex(i);
					if(ret.isConnected()) {
						return ret;
					}
			
					IoSession session = null;
					try {
						session = connectorFor(address).getSession();
						sendSynchronizedMessage(session, charsetReq, timeout);
						sessions.put(address, session);
						return session;
					} catch (Throwable thw) {
						// A session whose handshake failed is closed so that no half-open socket
						// stays behind. Its address keeps the placeholder, and each failure is
						// added to one exception.
						if(session != null) session.close(true);
						if(acee == null) acee = new AvailableConnectionExhaustedException(address.toString(), thw);
						else  acee.append(thw);
					}
				}
				//	re-connect retry,
				if(limit <= System.currentTimeMillis() || ++count >= 3) break;
			}
		}
		throw acee == null ? new AvailableConnectionExhaustedException("no regist session infos", null) : acee;
	}

	/**
	 * Writes to the single session getActiveSession() returns and does not wait for a reply.
	 */
	public final void broadcast(Object message) throws AvailableConnectionExhaustedException{
		IoSession session = getActiveSession(defaultTimeOut);
		session.write(message);
	}
	
	/**
	 * A timeout of zero or less becomes defaultTimeOut, both for getting a session and for the
	 * reply. RuntimeExceptions pass through unchanged. An IOException closes the session, so the
	 * next call reconnects that address.
	 */
	public final Object request(Object request, long timeout)
	throws TransactionTimeoutException, AvailableConnectionExhaustedException {
		IoSession session = getActiveSession(timeout <= 0 ? defaultTimeOut : timeout);
		try {
			return sendSynchronizedMessage(session, request, timeout <= 0 ? defaultTimeOut : timeout);
		} catch(RuntimeException re) {
			throw re;
		} catch (Throwable thw) {
			if(thw instanceof IOException) session.close(true);
			throw new RuntimeException(ResourceContext.getBundledMessage("send.message.error"), thw);
		}
	}

	/**
	 * Wraps obj in a TransactionRequest with a fresh unique key, writes it and blocks in
	 * awaitResponse(). The finally block closes the request on every path.
	 */
	private final Object sendSynchronizedMessage(IoSession session, Object obj, long timeout) {
		TransactionRequest request = null;
		Object response = null;
		try {
			request = new TransactionRequest(session, UniqueKey.getUniqueKey(), obj, timeout);
			session.write(request);
			response = request.awaitResponse();
		}finally{
			ObjectFinalizer.close(request);
		}
		return response;
	}

	/**
	 * Type 2 delivers the message to subscribers and type 5 stores the charset on the session.
	 * Every other type is ignored.
	 */
	@Override
	protected final void fire(int type, IoSession session, Object message) throws Exception {
		switch(type){
		case 2:
			fireSubscribe(message);
			break;
		case 5:
			session.setAttribute(ChannelConstant.KEY_SESSION_CHARSET, charset);
		}
	}
	
	/**
	 * A snapshot array rebuilt under the instance lock whenever the list changes, so fireSubscribe
	 * iterates without locking.
	 */
	private Subscriber[] subscriber = new Subscriber[0];
	
	/**
	 * Exceptions are caught per subscriber, so one failing subscriber does not stop delivery to
	 * the rest.
	 */
	private final void fireSubscribe(Object message) {
		for(Subscriber elm : this.subscriber){
			try{
				elm.arrive(message);
			}catch(Exception e){
				ResourceContext.getBundledMessage("fire.substriber.error", elm.getName(), Descripter.makeDescription(message));
			}
		}
	}
	
	/**
	 * The list stored under KEY_SUBSCRIBER is the source of truth. A subscriber already in it by
	 * equals() is ignored.
	 */
	protected final void subscribe(Subscriber sub){
		synchronized(this){
			ArrayList<Subscriber> list = getAttribute(ChannelConstant.KEY_SUBSCRIBER, ArrayList.class);
			if(list == null) {
				setAttribute(ChannelConstant.KEY_SUBSCRIBER, list = new ArrayList<Subscriber>());
			}
			if(list.contains(sub)) return;
			list.add(sub);
			this.subscriber = list.toArray(new Subscriber[list.size()]);
		}
	}
	protected final void cancelSubscribe(Subscriber sub){
		synchronized(this){
			ArrayList<Subscriber> list = getAttribute(ChannelConstant.KEY_SUBSCRIBER, ArrayList.class);
			if(list == null) return;
			// The snapshot is rebuilt only when something was actually removed.
			if(list.remove(sub)) this.subscriber = list.toArray(new Subscriber[list.size()]);
		}
	}
	
	/**
	 * Subclasses implement arrive(). The name is used when reporting a failed delivery.
	 */
	public static abstract class Subscriber {
		final String name;
		protected Subscriber(String name){this.name = name;}
		public final String getName(){return name;}
		protected abstract void arrive(Object message) throws Exception;
	}

	/**
	 * The 5000 ms default serves as both the connect wait and the default request timeout.
	 */
	private final static long DEFAULT_CONNECT_TIMEOUT = 5000L;
}
