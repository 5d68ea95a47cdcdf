/*
 * Abstract handler for messages of one class, tied to the context that registers it, which sets
 * itself through setContext.
 */
package world.dragon.net.nio;

import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;

public abstract class MessageProcessor<T> {

	public static final AttributeKey WRITE_REQUEST_OBJECT = new AttributeKey(
			MessageProcessor.class, "write-object");

	private final Class<T> type;

	protected MessageProcessor(final Class<T> type) {
		super();
		this.type = type;
	}

	public final String getTypeName() {
		return type.getName();
	}

	/**
	 * The key that regist(processor) and remove(processor) use; by default it is the class name,
	 * which is what lookup derives from a message.
	 */
	public String getSearchName() {
		return getTypeName();
	}

	private MessageProcessorContext context = null;

	public final MessageProcessorContext getContext() {
		return this.context;
	}

	public final void setContext(MessageProcessorContext context) {
		this.context = context;
	}

	public abstract boolean handle(IoSession session, T message);

}
