/*
 * Registers, when the class is initialized, a describer for MINA write requests with the shared
 * Descripter registry, and holds the session attribute keys named charset, retry and subscriber.
 */
package world.dragon.net.nio;

import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.write.WriteRequest;

import world.dragon.lang.Constant;
import world.dragon.util.Descripter;

public final class ChannelConstant {

	static {
		// Prints the concrete request class and its message's class on one line, then describes
		// the message at the end of the original-request chain at the same depth.
		Descripter.registDescripter(new Descripter<WriteRequest>(
				WriteRequest.class) {
			@Override
			public final void descriptInstance(final StringBuffer buffer,
					final int depth, WriteRequest instance) {
				makeIndent(buffer, depth);
				buffer.append("session writer request:");
				buffer.append(instance.getClass().getName());
				buffer.append('/');
				buffer.append(instance.getMessage().getClass().getName());
				buffer.append(Constant.NEW_LINE_CHARS);
				generateDescription(buffer, depth, this.extractO(instance));
			}

			// follows the original request chain down to the innermost message
			private final Object extractO(final WriteRequest instance) {
				// The chain stops at a request that is identical to its own original request.
				if (instance == instance.getOriginalRequest())
					return instance.getMessage();
				return this.extractO(instance.getOriginalRequest());
			}
		});
	}

	public static final AttributeKey KEY_SESSION_CHARSET = new AttributeKey(
			ChannelConstant.class, "charset");

	public static final AttributeKey KEY_AUTO_RETRY = new AttributeKey(
			ChannelConstant.class, "retry");

	public static final AttributeKey KEY_SUBSCRIBER = new AttributeKey(
			ChannelConstant.class, "subscriber");

}
