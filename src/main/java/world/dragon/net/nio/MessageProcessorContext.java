/*
 * Registry of named message processors, with lookup by a message's class and search by an explicit
 * name. The class-based implementation keeps processors in a map keyed by name. By default each
 * processor is registered under its getSearchName, so lookup finds a processor whose key equals
 * the message's class name, or the component class name for arrays.
 */
package world.dragon.net.nio;

import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayMap;
import world.dragon.util.Descripter;

public interface MessageProcessorContext {

	public MessageProcessor lookup(Object message);

	public MessageProcessor search(final String name);

	public void regist(final String name, final MessageProcessor processor);

	public void regist(final MessageProcessor processor);

	public void remove(String name);

	public void remove(final MessageProcessor processor);

	static class ClassBaseContext implements MessageProcessorContext {

		private final ArrayMap<String, MessageProcessor> handlerMap = new ArrayMap<String, MessageProcessor>();

		@Override
		public final MessageProcessor lookup(Object message) {
			// For an array message the component type is used, so a String[] resolves to the
			// java.lang.String key; a null message throws NullPointerException here.
			Class<?> type = ((message.getClass().isArray()) ? message
					.getClass().getComponentType() : message.getClass());
			MessageProcessor handler = handlerMap.get(type.getName());
			// A missing processor raises an exception rather than returning null; search behaves
			// the same way.
			if (null == handler)
				throw new RuntimeException(ResourceContext.getBundledMessage(
						"cannot.find.valid.processor", message.getClass()
								.getName(), String.valueOf(message)));
			return handler;
		}

		@Override
		public MessageProcessor search(String name) {
			MessageProcessor handler = handlerMap.get(name);
			if (null == handler)
				throw new RuntimeException(ResourceContext.getBundledMessage(
						"cannot.find.named.processor", name));
			return handler;
		}

		@Override
		public final void regist(MessageProcessor processor) {
			this.regist(processor.getSearchName(), processor);
		}

		@Override
		public void regist(String name, MessageProcessor processor) {
			// The processor is bound to this context before insertion; a duplicate name replaces
			// the earlier processor and only logs a warning.
			processor.setContext(this);
			MessageProcessor old = handlerMap.put(name, processor);
			if (null != old)
				CommonLogGW.warn(ResourceContext.getBundledMessage(
						"handler.dupplicate", name,
						Descripter.makeDescription(processor),
						Descripter.makeDescription(old)));
		}

		@Override
		public final void remove(MessageProcessor processor) {
			// Removes by getSearchName, so a processor registered under a different explicit name
			// stays in the map.
			this.remove(processor.getSearchName());
		}

		@Override
		public void remove(String name) {
			// The removed processor keeps its context link.
			handlerMap.remove(name);
		}

	}

}
