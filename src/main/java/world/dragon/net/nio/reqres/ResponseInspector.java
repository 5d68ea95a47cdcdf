package world.dragon.net.nio.reqres;

/**
 * Extracts a message's request ID (null when none) and its response type: 0, 1 or 2.
 */
public interface ResponseInspector {
	Object getRequestId(Object message);

	int getResponseType(Object message);
}
