/*
 * Carries process-stage events whose codes lie in the top byte of BpelEventConstant. fire drops
 * any type with no bit under MASK_EVENT_PROCESS and reports it through ExceptionGW. Otherwise it
 * broadcasts an event holding a pid, a message array and an object under private keys, which the
 * three getters read back. fire does not check isEnable, so callers check it themselves.
 */
package world.dragon.service.bpel;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.lang.ExceptionGW;

/**
 * BPEL 엔진 처리를 위해 사용되는 프로세스 이벤트.
 * 타입은 MASK_EVENT_PROCESS 영역에 값이 있어야 한다.
 */
public final class ProcessEvent extends BroadcastEvent  implements BpelEventConstant{

  
  private static final long serialVersionUID = 8848805376937343810L;
  private static final Class clazz=ProcessEvent.class;
  
  private static final String KEY_PID="KEY_PID";
  private static final String KEY_MESSAGE="KEY_MESSAGE";
  private static final String KEY_OBJECT="KEY_OBJECT";
  
  public static final boolean isEnable() {
    return BroadcastEventBroker.getInstance().isAcceptable(clazz);
  }

  public static final void fire(int type,String pid,String[] message,Object obj) {
    // EVENT_PROCESS_MODEL_PREPARE, 0x01000001, masks to 0x01000000 and passes, while
    // EVENT_RUNTIME_INVOKE_START, 9, masks to 0 and is rejected. Any set bit in the top byte
    // passes, whatever the lower bits hold.
    if( (type & MASK_EVENT_PROCESS)==0) {
      ExceptionGW.filterMessage(-1,"this.is.not.a.process.event.type",new String[]{String.valueOf(type)});
      return;
    }
    
    BroadcastEventBroker.getInstance().broadcast(new ProcessEvent(type,pid,message,obj));
  }
  
  
  @Override
  protected Class<? extends BroadcastEvent> getEventClassType() {
    return clazz;
  }

  public static final String getEventName(int caseValue) {
    return CONSTANT_MAP.getConstantName(caseValue);
  }
  
  @Override
  public String getEventName() {
    return getEventName(getType());
  }
  
  //----------------------------------------------------------//
  // 생성자 
  
  public ProcessEvent() {
    
  }
  
  private ProcessEvent(int type,String pid,String[] message,Object obj) {
    super(type);
    setAttribute(KEY_PID, pid);
    setAttribute(KEY_MESSAGE, message);
    setAttribute(KEY_OBJECT, obj);
  }

  public final String getPid() {
    return getStringAttribute(KEY_PID);
  }
  
  public final String[] getMessage() {
    return  getTypedAttribute(KEY_MESSAGE, String[].class);
  }
  
  public Object getObj() {
    return getAttribute(KEY_OBJECT);
  }
  
  
  public static abstract class Listener extends BroadcastEventListenerAdapter<ProcessEvent> {
    
    protected Listener() {
      this(false);
    }
    
    protected Listener(boolean auto) {
      super(ProcessEvent.class,auto);
    }
  }
  


}
