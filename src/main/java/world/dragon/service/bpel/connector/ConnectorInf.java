/*
 * Provides the common base for connectors that send length-prefixed commands and serialized
 * requests over a transport supplied by a subclass, and tracks a state code with two deadlines.
 * Each exchange runs startCommunication, then the subclass's sendMessage and readMessage, then
 * finishCommunication unless a failure closed the connector. The transaction deadline is armed
 * during an exchange and the idle deadline between exchanges; -1 means not armed. A subclass
 * monitor reads both through the getters. wakeup and waitFor on a private lock let state and
 * timeout changes cut that wait short.
 */
package world.dragon.service.bpel.connector;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

import world.dragon.io.ExtendedByteArrayOutputStream;
import world.dragon.io.SerializeCodecs;
import world.dragon.io.serialize.IDigester;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.net.nio.ConnectorEvent;
import world.dragon.util.BitsUtil;
import world.dragon.util.param.CommonRequest;
import world.dragon.util.param.CommonResponse;

public abstract class ConnectorInf implements Closeable {
	/**
	 * The state starts at 0, which matches none of these codes.
	 */
	public final static int STATE_DISCONNECTED = 1;

	public final static int STATE_CONNECTED = 2;

	public final static int STATE_IN_TRANSACTION = 3;

	public final static int STATE_CHECK_CONDITION = 4;

	public final static int STATE_IDLE = 5;

	public final static int STATE_CLOSED = 6;

	protected String charset;

	protected ConnectorInf() {
	}

	public abstract void setServer(String ip, int port, String charset);

	public abstract boolean connect();

	public abstract void disconnect();

	protected final void setupCharset() {
		IDigester.assignDigestCharset(charset);
	}

	/**
	 * Writes a 0 placeholder, then the id, then overwrites the first four bytes with size minus 4.
	 * For example, an id encoded in 10 bytes gives a size of 14 and a header of 10. With ignore
	 * true, any failure is swallowed without an error event or close.
	 */
	protected final void sendCommand(String id, boolean ignore) {
		ExtendedByteArrayOutputStream bufferOut = null;
		byte[] body;
		try {
			bufferOut = ExtendedByteArrayOutputStream.getInstance();

			SerializeCodecs.encodeInteger(0, bufferOut);
			SerializeCodecs.encodeString(id, bufferOut);

			body = bufferOut.getSharedByteArray();

			BitsUtil.putInt(body, 0, bufferOut.size() - 4);

			startCommunication();

			// Only bufferOut.size() bytes are sent, whatever the length of the returned array.
			sendMessage(body, 0, bufferOut.size());
		} catch (Throwable thw) {
			if (!ignore) {
				errorCommunication(thw);
				ObjectFinalizer.close(this);
				ExceptionGW.filterThrowable(-1, "send.command.error", thw);
			}
		} finally {
			ObjectFinalizer.close(bufferOut);

			// finishCommunication runs whenever the state is not CLOSED, so even a swallowed
			// failure leaves the state STATE_IDLE with a fresh idle deadline.
			if (getState() != STATE_CLOSED) {
				finishCommunication();
			}
		}
	}

	/**
	 * Uses the same framing as sendCommand with the serialized request appended, then reads one
	 * reply, which must be a CommonResponse. Being synchronized keeps request exchanges from
	 * interleaving on the stream. On failure the connector is closed, and null is returned if
	 * ExceptionGW does not throw.
	 */
	public final synchronized CommonResponse request(String id, CommonRequest request) {
		ExtendedByteArrayOutputStream bufferOut = null;
		byte[] body;
		try {
			bufferOut = ExtendedByteArrayOutputStream.getInstance();

			SerializeCodecs.encodeInteger(0, bufferOut);
			SerializeCodecs.encodeString(id, bufferOut);
			SerializeCodecs.encodeJavaSerializable(bufferOut, request);

			body = bufferOut.getSharedByteArray();

			BitsUtil.putInt(body, 0, bufferOut.size() - 4);

			startCommunication();

			sendMessage(body, 0, bufferOut.size());

			Object obj = readMessage();

			if (!(obj instanceof CommonResponse)) {
				throw new RuntimeException("aa:" + obj.getClass().getName());
			}

			return (CommonResponse) obj;
		} catch (Throwable thw) {
			thw.printStackTrace();

			errorCommunication(thw);
			ObjectFinalizer.close(this);
			ExceptionGW.filterThrowable(-1, "send.request.error", thw);
		} finally {
			ObjectFinalizer.close(bufferOut);

			if (getState() != STATE_CLOSED) {
				finishCommunication();
			}
		}

		return null;
	}

	public abstract ConnectorInf getClone();

	protected abstract void checkConnection();

	protected abstract void sendMessage(byte[] message, int off, int length) throws Throwable;

	protected abstract Object readMessage() throws Throwable;

	private int state = 0;

	public int getState() {
		return state;
	}

	protected void setState(int state) {
		this.state = state;
	}

	/**
	 * ping and commit report failures and close the connector; rollback ignores failures.
	 */
	public final void ping() {
		sendCommand("ping", false);
	}

	public final void commit() {
		sendCommand("commit", false);
	}

	public final void rollback() {
		sendCommand("rollback", true);
	}

	/**
	 * Sets STATE_IDLE and restarts the idle deadline, leaving the transaction deadline as it is.
	 */
	public final void finish() {
		setState(STATE_IDLE);

		timeOffTransactionLimit = System.currentTimeMillis() + idleTimeout;

		wakeup();
	}

	/**
	 * goodbye is sent only from STATE_CONNECTED or STATE_IDLE, and its failures are ignored.
	 * STATE_CLOSED is set last, so it overrides the STATE_DISCONNECTED set by disconnect.
	 */
	public final void close() throws IOException {
		switch (getState()) {
		case STATE_CONNECTED:
		case STATE_IDLE:
			sendCommand("goodbye", true);
			break;
		default:
		}

		if (ConnectorEvent.isAvailable()) {
			ConnectorEvent.fireConnectorEvent(2);
		}

		disconnect();

		setState(STATE_CLOSED);
	}

	private final ArrayList<ConnectorEventListener> listenerList = new ArrayList<ConnectorEventListener>();

	public final void addListener(ConnectorEventListener listener) {
		listenerList.add(listener);
	}

	protected final void eventConnect() {
		ArrayList<ConnectorEventListener> list = listenerList;

		// The list size is read once, before the loop starts.
		for (int i = 0, length = list.size(); i < length; i++) {
			list.get(i).connect(this);
		}
	}

	protected final void eventDisonnect() {
		ArrayList<ConnectorEventListener> list = listenerList;

		for (int i = 0, length = list.size(); i < length; i++) {
			list.get(i).disconnect(this);
		}
	}

	/**
	 * Both deadlines are epoch milliseconds, start at construction time and use -1 for not armed.
	 */
	private long timeOnTransactionLimit = System.currentTimeMillis();

	private long timeOffTransactionLimit = System.currentTimeMillis();

	protected final void startCommunication() {
		setState(STATE_IN_TRANSACTION);

		// For example, with the default trTimeout of 60000, the transaction deadline becomes now
		// plus 60 s.
		timeOnTransactionLimit = System.currentTimeMillis() + trTimeout;
		timeOffTransactionLimit = -1;

		if (ConnectorEvent.isAvailable()) {
			ConnectorEvent.fireConnectorEvent(8);
		}

		wakeup();
	}

	protected final void errorCommunication(Throwable thw) {
		if (ConnectorEvent.isAvailable()) {
			ConnectorEvent.fireConnectorEvent(9, thw);
		}
	}

	protected final void finishCommunication() {
		setState(STATE_IDLE);

		timeOnTransactionLimit = -1;
		timeOffTransactionLimit = System.currentTimeMillis() + idleTimeout;

		if (ConnectorEvent.isAvailable()) {
			ConnectorEvent.fireConnectorEvent(10);
		}

		wakeup();
	}

	protected final long getOnTransactionLimit() {
		return timeOnTransactionLimit;
	}

	protected final long getOffTransactionLimit() {
		return timeOffTransactionLimit;
	}

	protected final void establishedConnection() {
		this.setState(STATE_CONNECTED);

		timeOnTransactionLimit = -1;
		timeOffTransactionLimit = System.currentTimeMillis() + idleTimeout;
	}

	private final Object lock = new Object();

	long trTimeout = 60 * 1000;

	/**
	 * The argument becomes trTimeout, and an armed deadline moves by the difference. For example,
	 * changing 60000 to 30000 moves it 30 s earlier.
	 */
	public void setTransactionTimeout(long idleTimeout) {
		long gab = this.trTimeout - idleTimeout;
		this.trTimeout = idleTimeout;

		if (timeOnTransactionLimit > 0) {
			timeOnTransactionLimit -= gab;
		}

		// wakeup makes the monitor recompute its wait against the new deadline.
		wakeup();
	}

	long idleTimeout = 3 * 60 * 1000;

	/**
	 * For example, changing 180000 to 60000 moves an armed idle deadline 120 s earlier.
	 */
	public void setIdleTimeout(long idleTimeout) {
		long gab = this.idleTimeout - idleTimeout;
		this.idleTimeout = idleTimeout;

		if (timeOffTransactionLimit > 0) {
			timeOffTransactionLimit -= gab;
		}

		wakeup();
	}

	protected final void wakeup() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * A non-positive gap returns at once. An interrupt or a notifyAll from wakeup ends the wait
	 * early, and the interrupt is ignored.
	 */
	protected final void waitFor(long gab) {
		if (gab <= 0)
			return;

		synchronized (lock) {
			try {
				lock.wait(gab);
			} catch (InterruptedException e) {
				ExceptionGW.ignore(e);
			}
		}
	}
}
