/*
 * Immutable reply record holding the request it answers, the received message and the type code.
 */
package world.dragon.net.nio.reqres;

/**
 * レスポンスクラス
 * <p>
 * 種別: 0 単一, 1 途中, 2 最後, 3 タイムアウト, 4 セッションクローズ
 */
public final class Response {
	private final Request request;
	private final Object message;
	private final int type;

	public Response(final Request request, final Object message, final int type) {
		this.request = request;
		this.message = message;
		this.type = type;
	}

	/**
	 * Only code in this package builds the timeout and session-close forms, and their message is
	 * null.
	 */
	static final Response createTimeoutResponse(final Request request) {
		return new Response(request, null, 3);
	}

	static final Response createSessionCloseResponse(final Request request) {
		return new Response(request, null, 4);
	}

	public final Request getRequest() {
		return this.request;
	}

	public final Object getMessage() {
		return this.message;
	}

	public final int getType() {
		return this.type;
	}
}
