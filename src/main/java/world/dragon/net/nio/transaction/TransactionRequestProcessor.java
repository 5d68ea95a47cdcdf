/*
 * Serves a received request: its payload is dispatched to whichever processor the context finds
 * for it. The outcome becomes a TransactionResponse with the same key, stored in the session's
 * write-request attribute. A failure during lookup or handling becomes a response whose payload is
 * the error's description.
 */
package world.dragon.net.nio.transaction;

import org.apache.mina.core.session.IoSession;

import world.dragon.event.DebugEchoEvent;
import world.dragon.lang.ResourceContext;
import world.dragon.net.nio.MessageProcessor;
import world.dragon.util.Descripter;

/**
 * TransactionRequestの中身を対応するprocessorで処理し、結果をTransactionResponseとして設定する
 */
public final class TransactionRequestProcessor extends MessageProcessor<TransactionRequest> {

	public TransactionRequestProcessor() {
		super(TransactionRequest.class);
	}

	@Override
	public final boolean handle(IoSession session, TransactionRequest request) {

		if (DebugEchoEvent.isEnable())
			DebugEchoEvent.fire(ResourceContext.getBundledMessage("receive.transaction.request", request.getTransactionKey().toString()));

		Object args = request.getMessage(false);

		try {
			MessageProcessor processor = getContext().lookup(args);

			// When nothing handles the payload, handle returns false, the write attribute is left
			// untouched and no response is created.
			if (processor == null)
				return false;

			if (!processor.handle(session, args))
				throw new RuntimeException(ResourceContext.getBundledMessage("tr.message.handler.fail", processor.getClass().getName(),
					Descripter.makeDescription(args)));
			if (DebugEchoEvent.isEnable())
				DebugEchoEvent.fire(ResourceContext.getBundledMessage("handle.passed", request.getTransactionKey().toString()));
			// Whatever the inner processor left in the attribute becomes the response payload; if
			// it left nothing, the literal EMPTY is used.
			Object write = session.removeAttribute(WRITE_REQUEST_OBJECT);
			TransactionResponse response = new TransactionResponse(request, write == null ? "EMPTY" : write);
			session.setAttribute(WRITE_REQUEST_OBJECT, response); // これから送られるレスポンスを担うアットリビュート
		} catch (Throwable thw) {
			// 処理失敗時は例外の説明をレスポンスとする
			TransactionResponse response = new TransactionResponse(request, Descripter.makeDescription(thw));
			session.setAttribute(WRITE_REQUEST_OBJECT, response); // これから送られるレスポンスを担うアットリビュート
		} finally {
			if (DebugEchoEvent.isEnable()) {
				Object response = session.getAttribute(MessageProcessor.WRITE_REQUEST_OBJECT);
				DebugEchoEvent.fire(ResourceContext.getBundledMessage("assign.transaction.response", response == null ? "empty:"
					.concat(request.getTransactionKey().toString()) : Descripter
					.makeDescription(response)));

			}
		}

		return true;
	}

}
