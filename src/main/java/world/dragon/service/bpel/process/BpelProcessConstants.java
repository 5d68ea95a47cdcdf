/*
 * Holds shared constant codes: two integer model types, logic and combined, and three string
 * process types for chained, parallel and single runs.
 */
package world.dragon.service.bpel.process;

public final class BpelProcessConstants {

	public final static int MODEL_TYPE_LOGIC = 1;
	public final static int MODEL_TYPE_COMBINED = 2;
	
	public final static String PROCESS_TYPE_CHAINED = "CHAINED";
	public final static String PROCESS_TYPE_PARALLEL = "PARALLEL";
	public final static String PROCESS_TYPE_SIGLETONE = "SINGLE";

}
