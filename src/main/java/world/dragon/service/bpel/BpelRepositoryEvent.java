/*
 * Carries repository and model lifecycle events with codes from BpelEventConstant. The static fire
 * first asks the broker whether it accepts this event class and returns without building anything
 * if not. Otherwise it stores the service name and model id under the two keys and broadcasts the
 * event. Name and code lookups go through the CONSTANT_MAP inherited from that interface.
 */
package world.dragon.service.bpel;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;

public final class  BpelRepositoryEvent extends BroadcastEvent  implements BpelEventConstant{

  
  private static final long serialVersionUID = -2229097727059215568L;
  
  public static final String KEY_BPEL_MODEL_ID="bpel-model-id";
  public static final String KEY_REPOSITORY_SERVICE_NAME="repository-service-name";
 

  public static final String getEventName(int caseValue) {
    return CONSTANT_MAP.getConstantName(caseValue);
  }
  
  public static final long getEventCode(String name) {
    return CONSTANT_MAP.getConstantValue(name);
  }
  
  public static final void fire(int type,String serviceName,String modelName ) {
    
    if(!BroadcastEventBroker.getInstance().isAcceptable(BpelRepositoryEvent.class))
      return;
    
    BpelRepositoryEvent event=new BpelRepositoryEvent(type);
    event.setAttribute(KEY_REPOSITORY_SERVICE_NAME, serviceName);
    event.setAttribute(KEY_BPEL_MODEL_ID, modelName);
    
    BroadcastEventBroker.getInstance().broadcast(event);
  }
  
  
  
  //----------------------------------------------------------//
  // 생성자 
  public BpelRepositoryEvent() {
    
  }
  
  /**
   * Private, so the static fire is the only path shown that builds an event with a type.
   */
  private BpelRepositoryEvent(int type) {
    super(type);
  }

  
  @Override
  protected Class<? extends BroadcastEvent> getEventClassType() {
    return BpelRepositoryEvent.class;
  }


  @Override
  public String getEventName() {
    return getEventName(getType());
  }

  /**
   * Base for listeners of this event; the no-argument constructor passes false for auto.
   */
  public static abstract class Listener extends BroadcastEventListenerAdapter<BpelRepositoryEvent> {

    protected Listener() {
      this(false);
    }
    
    protected Listener(boolean auto) {
      super(BpelRepositoryEvent.class,auto);
    }
  }
  
}
