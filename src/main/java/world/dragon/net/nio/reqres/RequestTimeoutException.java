/*
 * Unchecked failure for a request whose wait for a response ran out; it keeps that request.
 */
package world.dragon.net.nio.reqres;

import world.dragon.lang.ResourceContext;
import world.dragon.util.Descripter;

/**
 * リクエストのレスポンス待ちがタイムアウト
 */
public final class RequestTimeoutException extends RuntimeException {

	private static final long serialVersionUID = -2318547410275806143L;

	private final Request request;

	public RequestTimeoutException(final Request request) {
		// The message is the request.timeout resource text filled with a description of the
		// request id, so request must not be null.
		super(ResourceContext.getBundledMessage("request.timeout", Descripter.makeDescription(request.getId())));
		this.request = request;
	}

	/**
	 * 元Request
	 */
	public final Request getRequest() {
		return this.request;
	}
}
