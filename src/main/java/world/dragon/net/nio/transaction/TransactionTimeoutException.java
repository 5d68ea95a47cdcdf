/*
 * Unchecked error thrown when a request's deadline passes without a result; it keeps the request,
 * and its message is built from the transaction key.
 */
package world.dragon.net.nio.transaction;

import world.dragon.lang.ResourceContext;
import world.dragon.util.Descripter;

/*
 	Transactionレスポンスの許容時間がタイムアウト
 */
public final class TransactionTimeoutException extends RuntimeException {

	private static final long serialVersionUID = 5568435990251965286L;

	final TransactionRequest request;

	public TransactionTimeoutException(TransactionRequest request) {
		super(ResourceContext.getBundledMessage("tr.timeout", Descripter.makeDescription(request.getTransactionKey())));
		this.request = request;
	}

	/**
	 * 元Request
	 */
	public final TransactionRequest getRequest() {
		return request;
	}

}
