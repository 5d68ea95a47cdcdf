/*
 * Immutable broadcast event describing a change to a named attribute of a class. It carries the
 * class, the attribute name, a target object and the new value, tagged with one of four TYPE_ATTR_
 * codes. Senders call fireStaticAttributeChangeEvent, which constructs and broadcasts the event
 * only when the broker reports this class as accepted, so no object is built when nothing listens.
 */
package world.dragon.lang;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.util.ClassConstantsMap;

public final class StaticAttributeChangeEvent extends BroadcastEvent {
  private static final long serialVersionUID = -6826061051528565776L;

  /* class type */
  @SuppressWarnings("unchecked")
  public static final Class<? extends BroadcastEvent>[] CLASSES = new Class[] { StaticAttributeChangeEvent.class };

  /* const */
  public static final int TYPE_ATTR_CHANGE = 0x01;
  public static final int TYPE_ATTR_ADD = 0x02;
  public static final int TYPE_ATTR_REMOVE = 0x03;
  public static final int TYPE_ATTR_REORG = 0x04;

  /**
   * type is meant to be one of the TYPE_ATTR_ constants, but it is passed to the superclass
   * unchecked, and getEventName returns whatever CONSTANT_MAP holds for it.
   */
  public static final void fireStaticAttributeChangeEvent(int type, Class<?> clazz,
      String attrName, Object attrTarget, Object attrValue) {
    BroadcastEventBroker broker = BroadcastEventBroker.getInstance();
    if (broker.isAcceptable(StaticAttributeChangeEvent.class)) {
      broker.broadcast(new StaticAttributeChangeEvent(type, clazz, attrName, attrTarget,
          attrValue));
    }
  }

  public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(
      StaticAttributeChangeEvent.class, "TYPE_");

  final Class<?> clazz;
  final String attrName;
  final Object attrTarget;
  final Object attrValue;

  public static final String getEventName(int caseValue) {
    return CONSTANT_MAP.getConstantName(caseValue);
  }

  public String getEventName() {
    return getEventName(getType());
  }

  private StaticAttributeChangeEvent(int type, Class<?> clazz, String attrName,
      Object attrTarget, Object attrValue) {
    super(type);
    this.clazz = clazz;
    this.attrName = attrName;
    this.attrTarget = attrTarget;
    this.attrValue = attrValue;
  }

  public Class<?> getClazz() {
    return clazz;
  }

  public String getAttrName() {
    return attrName;
  }

  public Object getAttrTarget() {
    return attrTarget;
  }

  public Object getAttrValue() {
    return attrValue;
  }

  /**
   * Returns the single class in CLASSES, which is this class.
   */
  @Override
  protected Class<? extends BroadcastEvent> getEventClassType() {
    return CLASSES[0];
  }
}
