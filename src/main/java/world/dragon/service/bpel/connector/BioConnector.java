/*
 * Blocking socket connector. connect opens a socket to the configured host with a three-second
 * timeout and takes its streams. It reports the result as a connector event and starts a daemon
 * monitor thread, which hands the connector to ObjectFinalizer.close once a transaction or idle
 * deadline from the base class has passed. A response is a length prefix followed by that many
 * bytes, deserialized with the listed package prefixes. An inner listener can log each broadcast
 * connector event, and any connect error, to a debug file.
 */
package world.dragon.service.bpel.connector;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

import world.dragon.event.BroadcastEventBroker;
import world.dragon.io.IOUtil;
import world.dragon.io.SerializeCodecs;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.net.nio.ConnectorEvent;
import world.dragon.util.DateUtil;
import world.dragon.util.Descripter;
import world.dragon.util.InetUtil;

public final class BioConnector extends ConnectorInf implements Runnable {
	final class InnerListener extends ConnectorEvent.Listener {
		BufferedWriter writer;

		final void setFile(File file) {
			// Closes any earlier writer first. If opening fails, writer stays null, so later
			// appends throw and fire only prints the stack trace.
			close();
			try {
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), BioConnector.this.charset));
			} catch (Throwable e) {
				writer = null;
				ExceptionGW.filterMessage(-1, "create.appender.error");
			}
		}

		protected void fire(ConnectorEvent event) {
			try {
				append(event);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		final void append(ConnectorEvent event) throws Throwable {
			// Each event becomes one line of time, tab and event name, plus a description line
			// when a Throwable is stored under KEY_CONNECT_ERROR.
			writer.append(DateUtil.getCommonTime());
			writer.append('\t');
			writer.append(event.getEventName());
			writer.newLine();

			Throwable thw = event.getTypedAttribute("KEY_CONNECT_ERROR", Throwable.class);
			if (thw != null) {
				writer.append(Descripter.makeDescription(thw));
				writer.newLine();
			}

			// Flushing per event keeps the file current without waiting for close.
			writer.flush();
		}

		final void close() {
			ObjectFinalizer.close(writer);
		}
	}

	Socket soc = null;

	InputStream in = null;

	OutputStream out = null;

	String ip;

	int port;

	/**
	 * Loop flag for the monitor thread: run sets it true on entry and disconnect clears it.
	 */
	private boolean alive = true;

	public BioConnector() {
	}

	public BioConnector(String ip, int port) {
		this(ip, port, "KSC5601");
	}

	public ConnectorInf getClone() {
		return new BioConnector(ip, port, charset);
	}

	public BioConnector(String ip, int port, String charset) {
		// A null charset falls back to Constant.FILE_ENCODING.
		setServer(ip, port, charset == null ? Constant.FILE_ENCODING : charset);
	}

	public final void setServer(String ip, int port, String charset) {
		// Any open connection is released before the target host, port and charset change.
		ObjectFinalizer.close(this);

		this.ip = ip;
		this.port = port;
		this.charset = charset;
	}

	public final boolean connect() {
		if (soc == null) {
			// Checked only when no socket exists; port 0 passes this test.
			if (ip == null || port < 0 || charset == null) {
				ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("set.server.first"));
				return false;
			}

			try {
				// 3 * 1000 gives a 3000 ms timeout.
				soc = InetUtil.createSocket(ip, port, 3 * 1000);
				in = soc.getInputStream();
				out = soc.getOutputStream();

				establishedConnection();

				if (ConnectorEvent.isAvailable()) {
					ConnectorEvent.fireConnectResult(ip, port, null);
				}
			} catch (Throwable thw) {
				if (ConnectorEvent.isAvailable()) {
					ConnectorEvent.fireConnectResult(ip, port, thw);
				}

				// Releases whatever was opened before the failure, so soc can be rebuilt on the
				// next connect.
				ObjectFinalizer.close(this);
				ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage("create.socket.fail", ip, String
						.valueOf(port)), thw);

				return false;
			}

			// Started only after a new socket succeeds. As a daemon thread, it does not keep the
			// JVM running.
			Thread monitor = new Thread(this, "connector-monitor");
			monitor.setDaemon(true);
			monitor.start();
		}

		// These steps also run when a socket already existed. The call returns true only if the
		// state ends as STATE_IDLE.
		setupCharset();

		ping();

		eventConnect();

		if (getState() == STATE_IDLE)
			return true;
		else
			return false;
	}

	public final void disconnect() {
		if (soc == null)
			return;

		ObjectFinalizer.close(in);
		ObjectFinalizer.close(out);
		ObjectFinalizer.close(soc);

		in = null;
		out = null;
		soc = null;

		// After the streams and socket are dropped, the state becomes disconnected, and wakeup
		// lets a monitor blocked in waitFor recheck alive.
		eventDisonnect();

		setState(STATE_DISCONNECTED);

		alive = false;

		wakeup();
	}

	protected final void checkConnection() {
		// A disconnected connector reconnects and a connected one is pinged. Other states are left
		// untouched.
		switch (getState()) {
		case STATE_DISCONNECTED:
			connect();
			break;
		case STATE_CONNECTED:
			ping();
			break;
		default:
		}
	}

	protected final void sendMessage(byte[] message, int off, int length) throws Throwable {
		out.write(message, off, length);
	}

	/** packages of the classes that a server's response holds */
	static final String[] RESPONSE_PACKAGES = { "world.dragon.", "java.lang.", "java.util.", "java.math.", "java.sql." };

	protected Object readMessage() throws Throwable {
		ByteArrayInputStream bufferIn = null;

		try {
			// Frame is an encoded integer length, then a body read in full with readFully. For
			// example, a length of 120 reads exactly 120 bytes before decoding.
			int bodyLength = SerializeCodecs.decodeInteger(in);

			byte[] response = new byte[bodyLength];
			IOUtil.readFully(in, response);

			bufferIn = new ByteArrayInputStream(response);

			Object obj = SerializeCodecs.decodeJavaSerializable(bufferIn, RESPONSE_PACKAGES);

			return obj;
		} finally {
			ObjectFinalizer.close(bufferIn);
		}
	}

	public void run() {
		alive = true;

		while (alive) {
			// Waits until the later of the two limits. For example, limits of now+2000 and
			// now+9000 give a 9000 ms wait. A negative value waits 0.
			long time = Math.max(getOnTransactionLimit(), getOffTransactionLimit());
			long gab = time < 0 ? 0 : time - System.currentTimeMillis();

			waitFor(gab);

			long time1 = getOnTransactionLimit();
			// A limit of zero or less counts as unset.
			if (time1 > 0 && time1 < System.currentTimeMillis()) {
				if (ConnectorEvent.isAvailable()) {
					// transaction time limit exceeded
					ConnectorEvent.fireConnectorEvent(6);
				}
				ObjectFinalizer.close(this);
			}

			long time2 = getOffTransactionLimit();
			if (time2 > 0 && time2 < System.currentTimeMillis()) {
				if (ConnectorEvent.isAvailable()) {
					// idle time limit exceeded
					ConnectorEvent.fireConnectorEvent(7);
				}
				ObjectFinalizer.close(this);
			}
		}
	}

	private final InnerListener listener = new InnerListener();

	public final void setDebugLogFile(File file) {
		// The file is opened before the listener is registered. removeDebugLogFile closes the
		// writer and then unregisters.
		listener.setFile(file);

		BroadcastEventBroker.getInstance().registMessageListener(listener);
	}

	public final void removeDebugLogFile() {
		listener.close();

		BroadcastEventBroker.getInstance().removeMessageListener(listener);
	}
}
