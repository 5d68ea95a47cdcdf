/*
 * Reply carrying a request's transaction key and result payload. The request link and the process
 * flag are transient, so a received response is relinked by the filter and flagged once a request
 * takes its payload.
 */
package world.dragon.net.nio.transaction;

public final class TransactionResponse extends TransactionObject {

	transient TransactionRequest request;

	private transient boolean process = false;

	public TransactionResponse() {
	}

	public final String getTargetClassName() {
		return TransactionResponse.class.getName();
	}

	public TransactionResponse(TransactionRequest request, Object message) {
		super(request.getTransactionKey(), message);
		this.request = request;
	}

	public final TransactionRequest getRequest() {
		return request;
	}

	public final void setRequest(TransactionRequest request) {
		this.request = request;
	}

	public final boolean isProcess() {
		return process;
	}

	public final void setProcess(boolean process) {
		this.process = process;
	}
}
