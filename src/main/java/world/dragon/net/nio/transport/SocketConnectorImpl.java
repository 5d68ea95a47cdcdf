/*
 * Opens outgoing TCP connections for MINA's polling connector, using one NIO selector owned by
 * this object. newHandle creates a non-blocking channel, bound locally if asked, and connect
 * starts the connection. When the connection does not complete at once, register attaches the
 * ConnectionRequest to the channel's OP_CONNECT key. When that key is ready, getConnectionRequest
 * reads the request back and finishConnect completes the socket. newSession wraps the channel in a
 * MINA socket session whose service is this connector, giving sessions the processor context and
 * executor kept here. The metadata, the session factory and the key iterator are also used by
 * SocketAcceptorImpl.
 */
package world.dragon.net.nio.transport;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.file.FileRegion;
import org.apache.mina.core.polling.AbstractPollingIoConnector;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.service.IoService;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.transport.socket.DefaultSocketSessionConfig;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSession;

import world.dragon.net.nio.MessageProcessorContext;
import world.dragon.net.nio.SocketConnectorEx;

/**
 * TCP connector of MINA's polling connector whose sessions answer the project's {@link SocketConnectorEx}
 * (processor context and message executor). MINA's NioSocketConnector is final and its sessions report it as
 * their service, so the polling steps are written here as MINA writes them.
 */
public final class SocketConnectorImpl extends AbstractPollingIoConnector<NioSession, SocketChannel> implements SocketConnectorEx {

	/**
	 * Connection-oriented (connectionless false), with fragmentation allowed, InetSocketAddress
	 * addresses, SocketSessionConfig settings, and IoBuffer or FileRegion as the message types
	 * that can be written.
	 */
	static final TransportMetadata METADATA = new DefaultTransportMetadata("nio", "socket", false, true,
			InetSocketAddress.class, SocketSessionConfig.class, IoBuffer.class, FileRegion.class);

	/**
	 * Opened by init; volatile so that later selecting or waking threads see it.
	 */
	private volatile Selector selector;

	private final MessageProcessorContext context = new MessageProcessorContext.ClassBaseContext();

	private final ExecutorService executor = Executors.newCachedThreadPool();

	public SocketConnectorImpl() {
		super(new DefaultSocketSessionConfig(), NioProcessor.class);
		((DefaultSocketSessionConfig) getSessionConfig()).init(this);
	}

	/** MINA's socket session is package private: made with its public constructor */
	static final NioSession newSocketSession(IoService service, IoProcessor<NioSession> processor, SocketChannel channel)
			throws Exception {
		// The class is looked up by name on every call. getConstructor finds only public
		// constructors, and setAccessible is still needed because the class itself is not public.
		Constructor<?> constructor = Class.forName("org.apache.mina.transport.socket.nio.NioSocketSession")
				.getConstructor(IoService.class, IoProcessor.class, SocketChannel.class);
		constructor.setAccessible(true);
		return (NioSession) constructor.newInstance(service, processor, channel);
	}

	@Override
	public MessageProcessorContext getMessageProcessorContext() {
		return this.context;
	}

	@Override
	public Executor getExecutor() {
		return this.executor;
	}

	@Override
	protected void init() throws Exception {
		this.selector = Selector.open();
	}

	@Override
	protected void destroy() throws Exception {
		this.executor.shutdown();
		if (this.selector != null) {
			this.selector.close();
		}
	}

	@Override
	public TransportMetadata getTransportMetadata() {
		return METADATA;
	}

	@Override
	public SocketSessionConfig getSessionConfig() {
		return (SocketSessionConfig) super.getSessionConfig();
	}

	@Override
	public InetSocketAddress getDefaultRemoteAddress() {
		return (InetSocketAddress) super.getDefaultRemoteAddress();
	}

	@Override
	public void setDefaultRemoteAddress(InetSocketAddress defaultRemoteAddress) {
		// Narrows the parameter to InetSocketAddress; the super call reaches the inherited setter
		// that takes a SocketAddress.
		super.setDefaultRemoteAddress(defaultRemoteAddress);
	}

	@Override
	protected Iterator<SocketChannel> allHandles() {
		// Covers every key still registered on the selector, including those whose connection is
		// still pending.
		return new ChannelIterator<SocketChannel>(this.selector.keys());
	}

	@Override
	protected boolean connect(SocketChannel handle, SocketAddress remoteAddress) throws Exception {
		// True when the non-blocking connect completes immediately; false means completion waits
		// for OP_CONNECT and finishConnect.
		return handle.connect(remoteAddress);
	}

	@Override
	protected ConnectionRequest getConnectionRequest(SocketChannel handle) {
		// A missing or cancelled key yields null, meaning this channel has no pending request;
		// otherwise the attachment stored by register is returned.
		SelectionKey key = handle.keyFor(this.selector);
		if ((key == null) || (!key.isValid())) {
			return null;
		}
		return (ConnectionRequest) key.attachment();
	}

	@Override
	protected void close(SocketChannel handle) throws Exception {
		SelectionKey key = handle.keyFor(this.selector);
		if (key != null) {
			key.cancel();
		}
		handle.close();
	}

	@Override
	protected boolean finishConnect(SocketChannel handle) throws Exception {
		// finishConnect returns false while the connection is still being set up and throws if it
		// failed. Once connected, the key is cancelled so this selector stops watching the
		// channel.
		if (handle.finishConnect()) {
			SelectionKey key = handle.keyFor(this.selector);
			if (key != null) {
				key.cancel();
			}
			return true;
		}
		return false;
	}

	@Override
	protected SocketChannel newHandle(SocketAddress localAddress) throws Exception {
		SocketChannel ch = SocketChannel.open();
		// Only a receive buffer above 64 KiB is set here, before the socket connects, because a
		// larger TCP window has to be in place when the connection is made; smaller sizes are not
		// set here.
		int receiveBufferSize = getSessionConfig().getReceiveBufferSize();
		if (receiveBufferSize > 65535) {
			ch.socket().setReceiveBufferSize(receiveBufferSize);
		}
		if (localAddress != null) {
			ch.socket().bind(localAddress);
		}
		ch.configureBlocking(false);
		return ch;
	}

	@Override
	protected NioSession newSession(IoProcessor<NioSession> processor, SocketChannel handle) throws Exception {
		return newSocketSession(this, processor, handle);
	}

	@Override
	protected void register(SocketChannel handle, ConnectionRequest request) throws Exception {
		// The request becomes the key's attachment, which getConnectionRequest later reads back.
		handle.register(this.selector, SelectionKey.OP_CONNECT, request);
	}

	@Override
	protected int select(int timeout) throws Exception {
		// Waits at most timeout milliseconds; 0 waits until a key is ready or wakeup is called.
		return this.selector.select(timeout);
	}

	@Override
	protected Iterator<SocketChannel> selectedHandles() {
		return new ChannelIterator<SocketChannel>(this.selector.selectedKeys());
	}

	@Override
	protected void wakeup() {
		this.selector.wakeup();
	}

	/** the channels of selection keys */
	static final class ChannelIterator<H> implements Iterator<H> {
		private final Iterator<SelectionKey> i;

		ChannelIterator(Collection<SelectionKey> keys) {
			this.i = keys.iterator();
		}

		@Override
		public boolean hasNext() {
			return this.i.hasNext();
		}

		@SuppressWarnings("unchecked")
		@Override
		public H next() {
			// The cast is unchecked, so H must match the kind of channel registered on the keys.
			return (H) this.i.next().channel();
		}

		@Override
		public void remove() {
			// Removes the key from the underlying set; for selectedKeys this is how a handled key
			// is cleared so that the next select can report it again.
			this.i.remove();
		}
	}
}
