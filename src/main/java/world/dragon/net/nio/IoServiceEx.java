/*
 * Extends MINA's IoService with a message processor context and an executor; ExtendDelegator reads
 * that context from a session's service.
 */
package world.dragon.net.nio;

import java.util.concurrent.Executor;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.write.WriteRequest;

import world.dragon.util.Descripter;

public interface IoServiceEx extends IoService {

	public MessageProcessorContext getMessageProcessorContext();

	public Executor getExecutor();

	static class DescripterImpl extends Descripter<WriteRequest> {

		public DescripterImpl(Class<?> type) {
			super(type);
		}

		@Override
		public void descriptInstance(StringBuffer buffer, int depth,
				WriteRequest instance) {
		}

	}

}
