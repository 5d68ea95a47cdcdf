/*
 * Callback contract that decides, from a thread's numeric id and its name, whether that thread is
 * selected.
 */
package world.dragon.lang;

public interface ThreadSelector {
	 public boolean accept(final long threadId,final String threadName);
}
