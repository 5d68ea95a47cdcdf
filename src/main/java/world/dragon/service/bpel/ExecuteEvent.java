/*
 * Traces one execution through start, finish and error events. isAvailable returns an EventKey
 * only when the broker accepts ExecuteEvent and the argument is an AttributeInstance, and null
 * otherwise. The caller keeps that key and passes it to fireStart, then to fireFinish or
 * fireError, so every event of one run carries the same unique key under event-pk. Each fire also
 * copies the logic id, system id and command from the instance, along with the executor name,
 * thread id, elapsed time and any error.
 */
package world.dragon.service.bpel;

import java.util.Map;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.AttributeInstance;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.UniqueKey;

/**
 * execute process event
 */
public final class ExecuteEvent extends BroadcastEvent {


  private static final long serialVersionUID = -9149404174180400268L;
  
  public static final int     EVENT_START = 1;
  public static final int     EVENT_FINISH= 2; 
  public static final int     EVENT_ERROR = 3; 
  
  public static final ClassConstantsMap CONSTANT_MAP=new ClassConstantsMap(ExecuteEvent.class,"EVENT_");
  
  public static final  String KEY_EVENT_KEY        ="event-pk";
  public static final  String KEY_SYSTEM_ID        ="system-id";
  public static final  String KEY_LOGIC_ID         ="logic-id";
  public static final  String KEY_COMMAND_DESC     ="command-desc";
  public static final  String KEY_EXECUTOR_NAME     ="executor-name";
  public static final  String KEY_EXECUTE_ELAPSE_TIME="execute-elapse-time";
  public static final  String KEY_THREAD_ID         ="execute-thread-id";
  public static final  String KEY_ERROR_MESSAGE    ="execute-error-message";
  
  public static final String getEventName(int caseValue) {
    return CONSTANT_MAP.getConstantName(caseValue);
  }
  
  public static final long getEventCode(String name) {
    return CONSTANT_MAP.getConstantValue(name);
  }
  
  /**
   * 이벤트 발생 키 정의 
   */
  public static class EventKey{
    /**
     * The instance is read at each fire, so attribute changes made between start and finish appear
     * in the later event.
     */
    final AttributeInstance instance;
    final String key;
    private EventKey(AttributeInstance instance) {
      this.instance=instance;

      // Made once per key, which ties a start event to its finish or error event.
      key=UniqueKey.getUniqueKey();
    }

  }
  
  public static  final EventKey isAvailable(Object obj) {
    if(!BroadcastEventBroker.getInstance().isAcceptable(ExecuteEvent.class))
      return null;
    
    if(!(obj instanceof AttributeInstance))
      return null;
    
    return new EventKey((AttributeInstance)obj);
  }
  
  private static final void fire(int type,EventKey eventKey,String executorName,long elapseTime, Object message)
  {
    // Reading eventKey.instance here means a null key, which isAvailable returns when events are
    // off, throws; callers skip the fire methods in that case.
    AttributeInstance instance=eventKey.instance;
    Map<String,String> map=instance.getTypedAttribute("extra-attribute", Map.class);
    
    ExecuteEvent event = new ExecuteEvent(type);
    event.setAttribute(KEY_EVENT_KEY, eventKey.key);
    
    event.setAttribute(KEY_LOGIC_ID, instance.getStringAttribute("model-id"));
    
    // With no extra-attribute map, system id and command get "EXT" and "NONE". A map that lacks
    // SYSTEM_ID or COMMAND yields null for that attribute instead.
    if(map!=null) {
      event.setAttribute(KEY_SYSTEM_ID, map.get("SYSTEM_ID"));
      event.setAttribute(KEY_COMMAND_DESC, map.get("COMMAND"));  
    }
    else {
      event.setAttribute(KEY_SYSTEM_ID, "EXT");
      event.setAttribute(KEY_COMMAND_DESC, "NONE");
    }
    
    event.setAttribute(KEY_EXECUTOR_NAME, executorName);
    // The id of the thread calling fire, not necessarily the one that ran the work.
    event.setAttribute(KEY_THREAD_ID, Thread.currentThread().getId());
    event.setAttribute(KEY_EXECUTE_ELAPSE_TIME,elapseTime);
    event.setAttribute(KEY_ERROR_MESSAGE, message);
    
    BroadcastEventBroker.getInstance().broadcast(event);  
  }
  
  public static final void fireStart(EventKey instance,String executorName)
  {
    // Start has no elapsed time yet, so it sends 0 and no message.
    fire( EVENT_START,instance,executorName,0,null);
  }

  
  public static final void fireFinish(EventKey instance,String executorName,long elapseTime)
  {
    fire( EVENT_FINISH,instance,executorName,elapseTime,null);
  }

  
  public static final void fireError(EventKey instance,String executorName,long elapseTime, String message)
  {
    fire( EVENT_ERROR,instance,executorName,elapseTime,message);
  }
  
  /**
   * Passes the Throwable object as the message, where the other overload passes a String.
   */
  public static final void fireError(EventKey instance,String executorName,long elapseTime, Throwable thw)
  {
    fire( EVENT_ERROR,instance,executorName,elapseTime,thw);
  }
  
    
  
  @Override
  public String getEventName() {
    return getEventName(getType());
  }
  
  //----------------------------------------------------------------//
  // 생성자 및 Event Listener Adapter
  //----------------------------------------------------------------//
  public ExecuteEvent() {}
  
  private ExecuteEvent(int type) {
    super(type);
  }
 
  public static abstract class Listener extends BroadcastEventListenerAdapter<ExecuteEvent> {

    protected Listener() {
      this(false);
    }
    
    protected Listener(boolean auto) {
      super(ExecuteEvent.class,auto);
    }
  }

}
