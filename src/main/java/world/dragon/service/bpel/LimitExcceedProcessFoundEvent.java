/*
 * Announces a list of RuntimeSummary records that went over a limit, using the single type
 * EVENT_FOUND. isAvailable asks the broker whether it accepts this class, but fire never asks, so
 * it always builds and broadcasts. A caller that wants to avoid collecting records when nobody
 * accepts them checks isAvailable first.
 */
package world.dragon.service.bpel;

import java.util.ArrayList;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

/**
 * limit excceed process id found event message
 */
public final class LimitExcceedProcessFoundEvent extends BroadcastEvent {

  private static final long serialVersionUID = 6193219035661379847L;
  
  public static final int     EVENT_FOUND = 1;
  public static final ClassConstantsMap CONSTANT_MAP=new ClassConstantsMap(LimitExcceedProcessFoundEvent.class,"EVENT_");
  
  public static final  String KEY_RECORD_LIST="record-list";
  
  public static final String getEventName(int caseValue) {
    return CONSTANT_MAP.getConstantName(caseValue);
  }
  
  public static final long getEventCode(String name) {
    return CONSTANT_MAP.getConstantValue(name);
  }
 
  public static final boolean isAvailable(){
    return BroadcastEventBroker.getInstance().isAcceptable(LimitExcceedProcessFoundEvent.class);
  }
  
  public static final void fire(ArrayList<RuntimeSummary.Record>  excceedLimit)
  {
    LimitExcceedProcessFoundEvent event = new LimitExcceedProcessFoundEvent(EVENT_FOUND);
    // Listeners read the records back under record-list; an empty list is still broadcast.
    event.setAttribute(KEY_RECORD_LIST, excceedLimit);
    BroadcastEventBroker.getInstance().broadcast(event);  
  }
  
  @Override
  public String getEventName() {
    return getEventName(getType());
  }
  
  //----------------------------------------------------------------//
  // 생성자 및 Event Listener Adapter
  //----------------------------------------------------------------//
  public LimitExcceedProcessFoundEvent() {}
  
  private LimitExcceedProcessFoundEvent(int type) {
    super(type);
  }
 
  /**
   * Base for listeners of this event; the no-argument constructor passes false for auto.
   */
  public static abstract class Listener extends BroadcastEventListenerAdapter<LimitExcceedProcessFoundEvent> {

    protected Listener() {
      this(false);
    }
    
    protected Listener(boolean auto) {
      super(LimitExcceedProcessFoundEvent.class,auto);
    }
  }

}
