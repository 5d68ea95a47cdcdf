/*
 * Base for parsers over a source of type T. Subclasses implement parse over a range and report
 * results through fire. Listeners are kept in a list without duplicates. fire calls each
 * listener's arrive in registration order and, when broadcastEventBroker is set, also hands the
 * event to the shared broker.
 */
package world.dragon.analyze;

import java.util.ArrayList;

import world.dragon.event.BroadcastEventBroker;

/**
 * parser.
 * 
 * 
 */
public abstract class Analyzer<T> {
	public static final int PARSE_RESULT_SKIP = 1;
	public static final int PARSE_RESULT_SUCCESS = 2;
	public static final int PARSE_RESULT_NOT_ENOUGH_CONTENTS = 3;
		
	//listener
	private final ArrayList<AnalyzeEventListener> listeners=
		new ArrayList<AnalyzeEventListener>();
	
	/**
	 * Starts false, and while it stays false fire reaches only the local listeners.
	 */
	private boolean broadcastEventBroker=false;
	
	/**
	 * construct.
	 */
	protected Analyzer(){		
	}
	
	/**
	 * add listener.
	 * @param listener
	 */
	public final void addEventListener(AnalyzeEventListener listener){
		if(this.listeners.contains(listener)){
			return;
		}
		this.listeners.add(listener);
	}
	
	/**
	 * remove listener.
	 * @param listener
	 */
	public final void removeEventListener(AnalyzeEventListener listener){
		this.listeners.remove(listener);
	}
	
	/**
	 * fire event to slf listener.
	 * @param event
	 */
	protected void fire(AnalyzeEvent event){
		ArrayList<AnalyzeEventListener> list = this.listeners;
		int length = list.size();
		for(int i = 0; i< length; i++){
			AnalyzeEventListener listener = list.get(i);
			listener.arrive(event);
		}
		if(broadcastEventBroker){
			BroadcastEventBroker
				.getInstance().broadcast(event);
		}
	}
	
	/**
	 * 
	 * @param source
	 */
	public abstract void parse(T source, int offset, int length);
}
