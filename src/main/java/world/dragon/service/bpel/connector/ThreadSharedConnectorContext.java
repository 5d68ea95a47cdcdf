/*
 * Keeps one Connector per thread in a thread attribute, creating and connecting it on first
 * request. A daemon monitor stops connectors that are no longer needed. The single instance is
 * built in the static initializer, and its constructor starts that monitor, which every 30 seconds
 * compares the threads holding a connector against the JVM's live thread ids. Creation, expiry and
 * idle checks all lock on the class object, so a connector cannot be removed while it is being
 * created.
 */
package world.dragon.service.bpel.connector;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.List;

import world.dragon.lang.Reflector;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.util.CommonConfigure;

public final class ThreadSharedConnectorContext implements Runnable {

	public static final String KEY_CONNECTOR = ThreadSharedConnectorContext.class
			.getName().concat(".connector");

	private final static ThreadSharedConnectorContext context;

	public final static ThreadSharedConnectorContext getContext() {
		return context;
	}

	public static final String THREAD_ATTR_CONNECTOR = "ServerConnectorContext.connector";

	private ThreadSharedConnectorContext() {
		Thread thread = new Thread(this, "thread.factory.monitor");
		thread.setDaemon(true);
		thread.start();
	}

	static {
		// The key is registered before the instance exists, so the monitor thread started by the
		// constructor can already look it up.
		ThreadAttribute.regist(KEY_CONNECTOR, "middleare.connector.desc");
		context = new ThreadSharedConnectorContext();
	}

	public final Connector connector() {
		Thread thread = Thread.currentThread();
		return connector(thread);
	}

	final Connector connector(Thread thread) {
		Connector connector = null;
		boolean needConnect = false;

		synchronized (ThreadSharedConnectorContext.class) {
			connector = ThreadAttribute.getTypedAttribute(
					KEY_CONNECTOR, null, Connector.class);
			if (connector == null) {
				// CHARSET defaults to UTF-8, while IP and PORT have no default here.
				connector = new Connector(CommonConfigure.getProperty("CHARSET", "UTF-8"),
						CommonConfigure.getProperty("IP"), CommonConfigure.getInteger("PORT"));

				needConnect = true;
				ThreadAttribute.setAttribute(KEY_CONNECTOR, connector);
			}
		}

		// connect() runs after the lock is released, so a slow connect does not block other
		// threads' lookups or the monitor.
		if (needConnect) {
			connector.connect();
		}

		return connector;
	}

	@Override
	public void run() {
		for (;;) {
			try {
				execute();
			} catch (Throwable e) {
				// Errors are printed and swallowed so the monitor loop keeps running.
				e.printStackTrace();
			}

			Reflector.delay(null, 30000L);
		}
	}

	// stops connectors of finished threads and of idle live threads
	public final synchronized void execute() throws Throwable {
		long ids[] = (long[]) null;
		List<Long> active = null;

		ThreadMXBean tmbean = ManagementFactory.newPlatformMXBeanProxy(
				ManagementFactory.getPlatformMBeanServer(), "java.lang:type=Threading",
				ThreadMXBean.class);

		try {
			ids = tmbean.getAllThreadIds();
			// The pooled list is returned in the finally block, even when reading thread ids
			// fails.
			active = ResourceContext.getList();

			for (long id : ids) {
				active.add(id);
			}

			Long[] currents = ThreadAttribute.getAttributeThread(KEY_CONNECTOR);
			for (Long id : currents) {
				// A live thread only gets the idle check, while a finished thread's connector is
				// removed and stopped.
				if (active.contains(id)) {
					manage(id);
				} else {
					expire(id);
				}
			}
		} finally {
			ResourceContext.recycleList(active);
		}
	}

	private final void expire(long id) {
		synchronized (ThreadSharedConnectorContext.class) {
			Connector connector = (Connector) ThreadAttribute.removeAttribute(
					id, KEY_CONNECTOR);
			if (connector == null) {
				return;
			}

			connector.stop();
		}
	}

	private final void manage(long id) {
		synchronized (ThreadSharedConnectorContext.class) {
			Connector connector = ThreadAttribute
					.getTypedAttribute(id, KEY_CONNECTOR, null, Connector.class);
			if (connector == null) {
				return;
			}

			// With the 30-second cycle, a connector idle just over 60 seconds is stopped on the
			// next pass, so within about 90 seconds of its last use.
			if (connector.getIdleTime() > 60000L) {
				connector.stop();
				ThreadAttribute.removeAttribute(id, KEY_CONNECTOR);
			}
		}
	}
}
