/*
 * Broadcast event that carries one argument object under a private attribute key. The constructor
 * stores the argument and getArg reads it back. getEventName turns the numeric type into a
 * constant name through a map built from this class's TYPE_ fields.
 */
package world.dragon.analyze;

import world.dragon.event.BroadcastEvent;
import world.dragon.util.ClassConstantsMap;

/**
 * analayze event.
 * 
 * 
 */
public final class AnalyzeEvent extends BroadcastEvent {
		
	private static final long serialVersionUID = 786826872638040739L;
	
	/**
	 * constant
	 */
	public static final int TYPE_FOUND = 1;
	
	
	public static final ClassConstantsMap CONSTANT_MAP=
		new ClassConstantsMap(AnalyzeEvent.class, "TYPE_");
	
	public final String getEventName(int type){
		return CONSTANT_MAP.getConstantName(type);
	}
	
	public String getEventName() {
		return getEventName(getType());
	}
	
	/**
	 * Attribute key shared by the two-argument constructor and getArg, so both must use this same
	 * value.
	 */
	private static final String KEY_ARG = "KEY_ARG";
	
	public AnalyzeEvent() {
		super();		
	}
		
	/**
	 * constructor.
	 * @param type
	 * @param obj
	 */
	public AnalyzeEvent(int type, Object obj) {
		super(type);
		this.setAttribute(KEY_ARG, obj);
	}
	
	/**
	 * @see world.dragon.event.BroadcastEvent#getEventClassType()
	 */
	protected Class<? extends BroadcastEvent> getEventClassType(){
		return AnalyzeEvent.class;
	}
	
	/**
	 * get parsed content;
	 * @return
	 */
	public final Object getArg(){
		return this.getAttribute(KEY_ARG);
	}
}
