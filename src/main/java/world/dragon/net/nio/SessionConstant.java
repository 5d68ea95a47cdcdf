/*
 * Holds one MINA attribute key named "io.buffer.allocator", scoped to this interface.
 */
package world.dragon.net.nio;

import org.apache.mina.core.session.AttributeKey;

public interface SessionConstant {
	AttributeKey IO_BUFFER_ALLOCATOR = new AttributeKey(SessionConstant.class, "io.buffer.allocator");
}
