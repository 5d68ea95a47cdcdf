/*
 * Base for listeners bound to AnalyzeEvent; Analyzer.fire reaches them through arrive.
 */
package world.dragon.analyze;

import world.dragon.event.BroadcastEventListenerAdapter;

/**
 * 
 * AnalyzeEventListener.
 *
 */
public abstract class AnalyzeEventListener 
	extends BroadcastEventListenerAdapter<AnalyzeEvent>{
	
	/**
	 * construct.
	 */
	protected AnalyzeEventListener(){
		super(AnalyzeEvent.class);		
	}
}
