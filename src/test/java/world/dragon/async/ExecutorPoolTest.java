/*
 * Tests a one-thread ExecutorPool and a HeartBeatMonitor. The pool test expects a second job to
 * wait in the queue, all three jobs to finish, null and closed-pool dispatches to be refused with
 * their own codes, and no threads after close. The monitor test expects a target to be dropped
 * once it returns true or throws MonitorStopException.REJECT.
 */
package world.dragon.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import world.dragon.LibraryStart;

public class ExecutorPoolTest {
	@Test
	public void queuedJobsRunAsSoonAsTheWorkerIsFree() throws Exception {
		LibraryStart.start();
		ExecutorPool pool = new ExecutorPool();
		pool.setName("test-executor-pool");
		pool.setMaxThreads(1);
		pool.open();
		final CountDownLatch done = new CountDownLatch(3);
		Runnable job = new Runnable() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				done.countDown();
			}
		};
		try {
			pool.execute(job);
			// With one thread and the first job still sleeping, this job can only be queued.
			assertEquals(AsyncExecutorPool.DISPATCH_SUCCESS_IN_QUEUE, pool.dispatch(job));
			pool.execute(job);
			assertTrue(done.await(5, TimeUnit.SECONDS));
			assertEquals(AsyncExecutorPool.DISPATCH_FAIL_NULL_WORK_ITEM, pool.dispatch(null));
		} finally {
			pool.close();
		}
		assertEquals(0, pool.getThreads());
		assertEquals(AsyncExecutorPool.DISPATCH_FAIL_NOT_WORKING_POOL, pool.dispatch(job));
	}

	@Test
	public void heartBeatMonitorDropsFinishedAndStoppedTargets() throws Exception {
		LibraryStart.start();
		HeartBeatMonitor<MonitorTarget> monitor = new HeartBeatMonitor<MonitorTarget>(20);
		monitor.setName("test-heart-beat");
		final AtomicInteger beats = new AtomicInteger();
		final AtomicInteger rejects = new AtomicInteger();
		monitor.start();
		try {
			monitor.add(new MonitorTarget() {
				public boolean monitor() {
					return beats.incrementAndGet() >= 3;
				}
			});
			monitor.add(new MonitorTarget() {
				public boolean monitor() {
					rejects.incrementAndGet();
					throw MonitorStopException.REJECT;
				}
			});
			long limit = System.currentTimeMillis() + 5000;
			// Waits until the first target has beaten three times and both targets are gone,
			// failing after five seconds.
			while (beats.get() < 3 || monitor.getMonitorCount() != 0) {
				if (System.currentTimeMillis() > limit) {
					fail("targets still monitored: " + monitor.getMonitorCount());
				}
				Thread.sleep(10);
			}
			// The pause leaves the monitor time for more rounds; unchanged counts show that
			// neither target was called again.
			Thread.sleep(100);
			assertEquals(3, beats.get());
			assertEquals(1, rejects.get());
		} finally {
			monitor.stop();
		}
	}
}
