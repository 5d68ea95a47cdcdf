/*
 * Defines a broadcast event for log analysis whose integer types are the TYPE_ constants.
 * getEventName turns a type back into its constant name through CONSTANT_MAP. isAvailable asks the
 * shared BroadcastEventBroker whether this event class is acceptable, and the nested Listener base
 * class binds a listener adapter to this event class.
 */
package world.dragon.service.bpel.analyze;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

public final class LogAnalyzeEvent extends BroadcastEvent {

  private static final long serialVersionUID = -467020860229826737L;
  
  public static final int TYPE_METADATA_RELOADED = 1;
  public static final int TYPE_METADATA_ADDED = 2;
  public static final int TYPE_METADATA_CHANGED = 3;
  public static final int TYPE_METADATA_REMOVED = 4;
  public static final int TYPE_METADATA_MISSED = 5;
  
  /**
   * Built from this class and the prefix "TYPE_"; getEventName looks up a type value's name here,
   * so a new type constant should keep that prefix.
   */
  public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(LogAnalyzeEvent.class, "TYPE_");
  
  public static final String KEY_TARGET_NAME = "target-name";
  public static final String KEY_TARGET_METADATA = "target-meta-data";
  public static final String KEY_OLD_METADATA = "old-meta-data";
  /**
   * The key names this constant but holds the string "old-caller-stack".
   */
  public static final String KEY_CALLER_STACK = "old-caller-stack";

  public static final boolean isAvailable() {
    return BroadcastEventBroker.getInstance().isAcceptable(LogAnalyzeEvent.class);
  }
  
  public final String getEventName(int caseValue) {
    return CONSTANT_MAP.getConstantName(caseValue);
  }
  
  public LogAnalyzeEvent(int type, BroadcastEvent principal) {
    super(type, principal);
  }

  public LogAnalyzeEvent() {
    super();
  }

  public LogAnalyzeEvent(int type) {
    super(type);
  }
  
  @Override
  public String getEventName() {
    // getType comes from BroadcastEvent, so the name follows whatever type the event was built
    // with.
    return getEventName(getType());
  }
  
  @Override
  protected final Class<? extends BroadcastEvent> getEventClassType() {
    return LogAnalyzeEvent.class;
  }
  
  public static abstract class Listener extends BroadcastEventListenerAdapter<LogAnalyzeEvent> {
    
    protected Listener() {
      // The no-argument form passes false as the auto flag.
      this(false);
    }
    
    protected Listener(boolean auto) {
      super(LogAnalyzeEvent.class, auto);
    }
    
  
  }
}
