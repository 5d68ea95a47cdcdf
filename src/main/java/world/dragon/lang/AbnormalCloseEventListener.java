/*
 * Listener that keeps, for each instance id, a debug stack captured at creation or activation.
 * When a misuse event arrives for that id, it logs the stored trace next to the current one. An
 * activation overwrites the created entry, close and finalize remove the entry, and the four
 * misuse types only read it.
 */
package world.dragon.lang;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import world.dragon.logging.CommonLogGW;

public final class AbnormalCloseEventListener extends AbnormalCloseEvent.Listener {
	/**
	 * Hashtable keyed by instance id; its methods are synchronized, and it rejects null keys, so
	 * an event without an id fails with NullPointerException at put, remove or get.
	 */
	final Hashtable<String, String> cache = new Hashtable<String, String>();
	/**
	 * Read-only live view returned by getCache: readers see later puts and removes but cannot
	 * change the map.
	 */
	final Map<String, String> relect = Collections.unmodifiableMap(cache);
	/**
	 * When true, activate, close and finalize are also logged as warnings; misuse types are logged
	 * whatever its value, and creation is never logged.
	 */
	final boolean echo;

	public AbnormalCloseEventListener() {
		this(false);
	}

	public AbnormalCloseEventListener(boolean eventOut) {
		super(false);
		this.echo = eventOut;
	}

	final public Map<String, String> getCache() {
		return relect;
	}

	@Override
	final protected void fire(AbnormalCloseEvent event) {
		String instanceId = event.getStringAttribute(AbnormalCloseEvent.KEY_INSTANCE_ID);
		switch (event.getType()) {
		case AbnormalCloseEvent.TYPE_INSTANCE_CREATED:
			cache.put(instanceId, DebugStack.make("created"));
			break;
		case AbnormalCloseEvent.TYPE_INSTANCE_ACTIVATED:
			cache.put(instanceId, DebugStack.make("activated"));
			if (echo)
				CommonLogGW.warn(ResourceContext.getBundledMessage("activate.instance.trace", event.getEventName(), instanceId, DebugStack.make("activate")));
			break;
		case AbnormalCloseEvent.TYPE_INSTANCE_CLOSED:
			cache.remove(instanceId);
			if (echo)
				CommonLogGW.warn(ResourceContext.getBundledMessage("closed.instance.trace", event.getEventName(), instanceId, DebugStack.make("close")));
			break;
		case AbnormalCloseEvent.TYPE_INSTANCE_FINALIZED:
			cache.remove(instanceId);
			if (echo)
				CommonLogGW.warn(ResourceContext.getBundledMessage("finalized.instance.trace", event.getEventName(), instanceId, DebugStack.make("finalize")));
			break;
		case AbnormalCloseEvent.TYPE_CLOSE_FOR_FINALIZE_INSTANCE:
		case AbnormalCloseEvent.TYPE_UNCLOSE_INSTANCE_FOUND:
		case AbnormalCloseEvent.TYPE_TRY_OPEN_FOR_ALREADY_OPEN_INSTANCE:
		case AbnormalCloseEvent.TYPE_TRY_OPEN_FOR_FINALIZE_INSTANCE:
			// For an id with no entry, for example one already closed or never created,
			// String.valueOf turns the missing value into the text "null".
			String before = String.valueOf(cache.get(instanceId));
			CommonLogGW.warn(ResourceContext.getBundledMessage("abnormal.instance.trace", event.getEventName(), instanceId, before, DebugStack.make("current")));
		}
	}
}
