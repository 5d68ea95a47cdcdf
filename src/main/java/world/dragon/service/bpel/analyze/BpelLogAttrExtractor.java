/*
 * Callback that copies values found in a log into a selector's parameters.
 */
package world.dragon.service.bpel.analyze;

import world.dragon.util.ISelector;

public interface BpelLogAttrExtractor {
	public void extract(ISelector target,String log);
}
