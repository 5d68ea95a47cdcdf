/*
 * Callbacks that a connector invokes on each listener added through addListener.
 */
package world.dragon.service.bpel.connector;

public interface ConnectorEventListener {
	void connect(ConnectorInf connector);

	void disconnect(ConnectorInf connector);

	void changeTimeout(ConnectorInf connector, long timeout);
}
