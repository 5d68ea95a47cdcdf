/*
 * Checks that BpelEventLogger, between startLogging and stopLogging, turns BpelRuntimeEvents
 * broadcast on the event broker into log lines. The level of each line depends on the event type
 * and the bpel.log.level setting. A LogChannel added to the LoggerFactory records each such line
 * as "level:hasModelId". A broadcast after stopLogging must add nothing.
 */
package world.dragon.service.bpel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.logging.LogChannel;
import world.dragon.logging.LoggerFactory;
import world.dragon.util.CommonConfigure;

public class BpelEventLoggerTest {
	@Test
	public void logsRuntimeEventsByLevel() throws Exception {
		LibraryStart.start();
		final List<String> lines = new ArrayList<String>();
		LogChannel channel = new LogChannel() {
			public void log(String caller, byte level, Object msg, Throwable error, String[] addExact) {
				// Only lines naming bpel-model-id are kept, so the list holds the logger's output
				// and no other log traffic. The second part shows whether the model id L7 made it
				// into the text.
				if (String.valueOf(msg).contains("bpel-model-id")) {
					lines.add(getLevelStr(level) + ":" + String.valueOf(msg).contains("L7"));
				}
			}
			public boolean isEnabled(String caller, byte level) {
				return true;
			}
			public void reloadConfig() {
			}
		};
		LoggerFactory.getLoggerFactory().addChannel(channel);
		BpelEventLogger logger = BpelEventLogger.getLogger();
		logger.startLogging();
		try {
			int[] types = { BpelEventConstant.EVENT_RUNTIME_INVOKE_START, BpelEventConstant.EVENT_RUNTIME_INVOKE_SUCCESS,
					BpelEventConstant.EVENT_RUNTIME_TRANSACTION_FORCE_ROLLBACK, BpelEventConstant.EVENT_RUNTIME_INVOKE_ERROR,
					BpelEventConstant.EVENT_RUNTIME_TRANSACTION_COMMIT };
			// The same five event types are sent under three settings. They produce nine lines in
			// all, so some settings leave some types unlogged.
			for (String level : new String[] { null, "1", "20" }) {
				CommonConfigure.setProperty("bpel.log.level", level);
				for (int type : types) {
					BpelRuntimeEvent event = new BpelRuntimeEvent(type);
					event.setAttribute(BpelRuntimeEvent.KEY_BPEL_MODEL_ID, "L7");
					BroadcastEventBroker.getInstance().broadcast(event);
				}
			}
			logger.stopLogging();
			// Sent after stopLogging; the expected list has no line for it.
			BpelRuntimeEvent late = new BpelRuntimeEvent(BpelEventConstant.EVENT_RUNTIME_INVOKE_ERROR);
			late.setAttribute(BpelRuntimeEvent.KEY_BPEL_MODEL_ID, "L7");
			BroadcastEventBroker.getInstance().broadcast(late);
		} finally {
			// The finally block undoes every change: it stops the logger, clears the level and
			// removes the channel, so later tests see the defaults.
			logger.stopLogging();
			CommonConfigure.setProperty("bpel.log.level", null);
			LoggerFactory.getLoggerFactory().removeChannel(channel);
		}
		assertEquals("[INFO:true, WARN:true, ERROR:true, DEBUG:true, INFO:true, WARN:true, ERROR:true, WARN:true, ERROR:true]",
				lines.toString());
	}
}
