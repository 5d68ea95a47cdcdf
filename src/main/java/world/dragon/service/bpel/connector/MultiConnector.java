/*
 * Spreads one logical connection over several child connectors and acts as the listener that each
 * child reports its connects and disconnects to. Children are added through setServer. connect()
 * tries them from a rotating start index until one reports back through the connect(ConnectorInf)
 * callback, which is the only place currentConnector is set. Sends go through that current child
 * and reconnect on failure, while timeouts and clones are applied to every child.
 */
package world.dragon.service.bpel.connector;

import java.util.ArrayList;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ThreadAttribute;
import world.dragon.lang.ThreadStackChain;
import world.dragon.logging.CommonLogGW;

public final class MultiConnector extends ConnectorInf implements
		ConnectorEventListener {

	/**
	 * Ordered children; the rotation in action() indexes into this list, so the order decides
	 * which child is tried after which.
	 */
	final ArrayList<ConnectorInf> connectors = new ArrayList<ConnectorInf>();

	/**
	 * Child used for sending and reading; only the connect(ConnectorInf) callback assigns it, and
	 * every other place only clears it.
	 */
	ConnectorInf currentConnector = null;
	
	@Override
	public final ConnectorInf getClone() {
		// Each child is cloned and added through setServer, so the copy listens to its own
		// children rather than to this instance's.
		MultiConnector connector = new MultiConnector();
		ArrayList<ConnectorInf> list = connectors;

		int length = list.size();
		for (int i = 0; i < length; i++) {
			ConnectorInf conn = list.get(i);
			connector.setServer(conn.getClone());
		}

		return connector;
	}

	public final void setServer(ConnectorInf inf) {
		// Registering as listener is what lets a child's successful connect reach
		// connect(ConnectorInf) and become current.
		inf.addListener(this);
		connectors.add(inf);
	}

	@Override
	public final void setServer(String ip, int port, String charset) {
		BioConnector connector = new BioConnector(ip, port, charset);
		connector.setTransactionTimeout(trTimeout);
		connector.addListener(this);

		connectors.add(connector);
	}

	// state 1: disconnected, 2: connected, 3: writing
	@Override
	public final boolean connect() {
		// Any previous child is closed first, so a reconnect never leaves an earlier child open.
		ObjectFinalizer.close(currentConnector);
		currentConnector = null;
		
		setState(1);
		action(workConnect, false);

		// Success is judged by whether a child reported through the callback, not by the return
		// value of action().
		if (currentConnector == null) {
			ThreadAttribute.pushError(new Throwable("there is no available connection"));
			return false;
		}
		
		ThreadAttribute.clearError();
		setState(2);

		return true;
	}

	@Override
	public void disconnect() {
		ObjectFinalizer.close(currentConnector);
		currentConnector = null;
		
		setState(1);
	}
	
	@Override
	protected void checkConnection() {
		// A child in state 2 or 5 counts as usable; otherwise one connect() is tried before
		// failing with the error chain that connect() collected.
		if (currentConnector != null && (currentConnector.getState() == 2 || currentConnector.getState() == 5)) {
			return;
		}

		connect();
		
		if (currentConnector != null && (currentConnector.getState() == 2 || currentConnector.getState() == 5)) {
			return;
		}

		ExceptionGW.filterThrowable(-1, "connection.check.fail", ThreadAttribute.clearError());
	}

	@Override
	protected void sendMessage(byte[] message, int off, int length)
			throws Throwable {
		checkConnection();

		// Worked case: errors reaches 4 on the fourth failure, so a message is sent at most four
		// times, and each retry follows a fresh connect().
		int errors = 0;
		for (;;) {
			try {
				setState(3);
				currentConnector.startCommunication();
				currentConnector.sendMessage(message, off, length);
				currentConnector.finishCommunication();

				setState(2);
				return;
			} catch (Throwable thw) {
				// give up after more than 3 errors or when reconnecting fails
				ThreadAttribute.pushError(thw);
				if (++errors > 3 || !connect()) {
					ThreadStackChain chain = ThreadAttribute.clearError();
					if (chain == null) {
						ExceptionGW.filterMessage(-1, "never.come.here.write.error");
						return;
					}
					throw chain;
				}
			}
		}
	}

	@Override
	protected Object readMessage() throws Throwable {
		// Reads from whichever child the preceding send left current, without a connection check
		// of its own.
		currentConnector.startCommunication();
		Object obj = currentConnector.readMessage();
		currentConnector.finishCommunication();
		return obj;
	}

	final WorkInf workConnect = new WorkInf() {

		@Override
		boolean action(ConnectorInf connector, boolean ignore) {
			try {
				// Returning true stops the loop in action(); a thrown error is kept in the
				// thread's error chain so connect() can report it.
				if(!connector.connect()) {
					return false;
				}
				
				return true;
			} catch (Throwable thw) {
				ThreadAttribute.pushError(thw);
				return false;
			}
		}
	};
	
	final WorkInf workClose = new WorkInf() {
		
		@Override
		boolean action(ConnectorInf connector, boolean ignore) {
			ObjectFinalizer.close(connector);
			// Always false, so action() goes on and closes every child.
			return false;
		}
	};

	int currentSep = 0;

	// runs the work on each connector starting from a rotating index until one succeeds
	final private boolean action(WorkInf inf, boolean ignore) {
		ArrayList<ConnectorInf> list = connectors;
		int length = list.size();
		// Example with three children: successive calls give start indexes 2, 1, 0, 2. From 2 the
		// order is 2, 0, 1, and from 0 the first loop covers all children and the wrap is skipped.
		int sep = getSeperationIndex();

		for (int i = sep; i < length; i++) {
			ConnectorInf conn = list.get(i);
			if (inf.action(conn, ignore)) {
				return true;
			}
		}

		if (sep == 0) {
			return false;
		}

		for (int i = 0; i < sep; i++) {
			ConnectorInf conn = list.get(i);
			if (inf.action(conn, ignore)) {
				return true;
			}
		}

		return false;
	}

	synchronized private int getSeperationIndex() {
		// Synchronized so concurrent callers each move the shared start index once; it steps down
		// and wraps to the last index.
		currentSep--;
		if (currentSep < 0) {
			currentSep = connectors.size() - 1;
		}

		return currentSep;
	}

	static abstract class WorkInf {
		abstract boolean action(ConnectorInf connector, boolean ignore);
	}

	class SendCommandWorkInf extends WorkInf {

		String command = null;

		public final void setCommand(String command) {
			this.command = command;
		}

		@Override
		final boolean action(ConnectorInf connector, boolean ignore) {
			connector.sendCommand(this.command, ignore);

			// Returning false makes action() deliver the command to every child instead of
			// stopping at the first.
			return false;
		}

	}

	@Override
	public void connect(ConnectorInf connector) {
		currentConnector = connector;
	}

	@Override
	public void setTransactionTimeout(long idleTimeout) {
		ArrayList<ConnectorInf> list = connectors;

		int length = list.size();
		for (int i = 0; i < length; i++) {
			ConnectorInf inf = list.get(i);
			inf.setTransactionTimeout(idleTimeout);
		}
		
		super.setTransactionTimeout(idleTimeout);
	}
	
	@Override
	public void disconnect(ConnectorInf connector) {
		// A mismatch is only logged; currentConnector is cleared either way, so the next send
		// reconnects through checkConnection().
		if(currentConnector != connector) {
			CommonLogGW.warn("different.connector");
		}
		
		currentConnector = null;
	}

	@Override
	public void changeTimeout(ConnectorInf connector, long timeout) {
	}
}
