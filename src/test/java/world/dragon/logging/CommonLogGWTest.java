/*
 * Attaches a capturing LogChannel that accepts every level and sends logs through CommonLogGW
 * while it is attached, then once more after removal. Only the warn and error calls reach it, each
 * formatted as level:caller:message:cause. Level-name parsing is checked too: an unknown name
 * falls back to INFO.
 */
package world.dragon.logging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import world.dragon.LibraryStart;

public class CommonLogGWTest {
	@Test
	public void registeredChannelReceivesTheLog() throws Exception {
		LibraryStart.start();
		final List<String> lines = new ArrayList<String>();
		LogChannel channel = new LogChannel() {
			public void log(String caller, byte level, Object msg, Throwable error, String[] addExact) {
				lines.add(getLevelStr(level) + ":" + caller + ":" + msg + ":" + (error == null ? "" : error.getMessage()));
			}

			public boolean isEnabled(String caller, byte level) {
				return true;
			}

			public void reloadConfig() {
			}
		};
		LoggerFactory.getLoggerFactory().addChannel(channel);
		try {
			CommonLogGW.warn("dragon.test", "careful");
			CommonLogGW.error("broken", new IllegalStateException("cause"));
			CommonLogGW.ignore("dropped");
		} finally {
			LoggerFactory.getLoggerFactory().removeChannel(channel);
		}
		CommonLogGW.info("after removal");
		assertEquals(2, lines.size());
		assertEquals("WARN:dragon.test:careful:", lines.get(0));
		// error given without a caller logs a null caller. Neither ignore nor the info sent after
		// removal adds a line.
		assertEquals("ERROR:null:broken:cause", lines.get(1));
		assertEquals(LogChannel.DEBUG, LoggerFactory.getLevel("DEBUG"));
		assertEquals(LogChannel.INFO, LoggerFactory.getLevel("nonsense"));
	}
}
