/*
 * Accepts TCP connections for MINA's polling acceptor, using one NIO selector owned by this
 * object. init must run first to open the selector. open binds each server channel and registers
 * it for OP_ACCEPT, select and selectedHandles report ready channels, accept turns one into a
 * session, and close and destroy release the channels, the executor and the selector. Sessions are
 * created with this acceptor as their service, which is how they reach the processor context and
 * executor kept here. Transport metadata, session construction and the key iterator come from
 * SocketConnectorImpl.
 */
package world.dragon.net.nio.transport;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.core.polling.AbstractPollingIoAcceptor;
import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.service.TransportMetadata;
import org.apache.mina.transport.socket.DefaultSocketSessionConfig;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSession;

import world.dragon.net.nio.MessageProcessorContext;
import world.dragon.net.nio.SocketAcceptorEx;

/**
 * TCP acceptor of MINA's polling acceptor whose sessions answer the project's {@link SocketAcceptorEx}, so that
 * the server dispatch finds its message processors. Written as {@link SocketConnectorImpl}.
 */
public final class SocketAcceptorImpl extends AbstractPollingIoAcceptor<NioSession, ServerSocketChannel> implements SocketAcceptorEx {

	/**
	 * Set by init; volatile so that a thread which later selects on it or wakes it sees the opened
	 * selector.
	 */
	private volatile Selector selector;

	private final MessageProcessorContext context = new MessageProcessorContext.ClassBaseContext();

	/**
	 * Cached pool handed out by getExecutor; destroy shuts it down, which refuses new tasks while
	 * running ones finish.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	public SocketAcceptorImpl() {
		super(new DefaultSocketSessionConfig(), NioProcessor.class);
		((DefaultSocketSessionConfig) getSessionConfig()).init(this);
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
		// Guards against destroy when init never opened a selector.
		if (this.selector != null) {
			this.selector.close();
		}
	}

	@Override
	public TransportMetadata getTransportMetadata() {
		return SocketConnectorImpl.METADATA;
	}

	@Override
	public SocketSessionConfig getSessionConfig() {
		return (SocketSessionConfig) super.getSessionConfig();
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) super.getLocalAddress();
	}

	@Override
	public InetSocketAddress getDefaultLocalAddress() {
		return (InetSocketAddress) super.getDefaultLocalAddress();
	}

	@Override
	public void setDefaultLocalAddress(InetSocketAddress localAddress) {
		// The cast sends the call to the inherited SocketAddress setter instead of back into this
		// overload.
		setDefaultLocalAddress((SocketAddress) localAddress);
	}

	@Override
	protected NioSession accept(IoProcessor<NioSession> processor, ServerSocketChannel handle) throws Exception {
		// Null tells the caller that nothing was accepted: the key may be missing, cancelled or
		// not ready, and a non-blocking accept returns null when no connection is pending.
		SelectionKey key = handle.keyFor(this.selector);
		if ((key == null) || (!key.isValid()) || (!key.isAcceptable())) {
			return null;
		}
		SocketChannel ch = handle.accept();
		if (ch == null) {
			return null;
		}
		return SocketConnectorImpl.newSocketSession(this, processor, ch);
	}

	@Override
	protected ServerSocketChannel open(SocketAddress localAddress) throws Exception {
		ServerSocketChannel channel = ServerSocketChannel.open();
		boolean success = false;
		try {
			// A channel must be non-blocking before it can be registered with a selector.
			channel.configureBlocking(false);
			ServerSocket socket = channel.socket();
			// Reuse-address only takes effect when it is set before bind.
			socket.setReuseAddress(isReuseAddress());
			try {
				socket.bind(localAddress, getBacklog());
			} catch (IOException ioe) {
				throw new IOException("Error while binding on " + localAddress, ioe);
			}
			channel.register(this.selector, SelectionKey.OP_ACCEPT);
			// success becomes true only after register; any exception before that closes the
			// half-built channel through close, which also cancels a key if one exists.
			success = true;
		} finally {
			if (!success) {
				close(channel);
			}
		}
		return channel;
	}

	@Override
	protected SocketAddress localAddress(ServerSocketChannel handle) throws Exception {
		return handle.socket().getLocalSocketAddress();
	}

	@Override
	protected int select() throws Exception {
		return this.selector.select();
	}

	@Override
	protected Iterator<ServerSocketChannel> selectedHandles() {
		return new SocketConnectorImpl.ChannelIterator<ServerSocketChannel>(this.selector.selectedKeys());
	}

	@Override
	protected void close(ServerSocketChannel handle) throws Exception {
		SelectionKey key = handle.keyFor(this.selector);
		if (key != null) {
			key.cancel();
		}
		handle.close();
	}

	@Override
	protected void wakeup() {
		this.selector.wakeup();
	}
}
