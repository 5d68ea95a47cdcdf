/*
 * Broadcast event describing changes to TemplateModelWrapper's codec registry, with type codes for
 * register, remove and change. Payload travels as attributes keyed by the string constants here.
 * CONSTANT_MAP turns a type code back into a constant name for getEventName. Listener fixes the
 * listened event class to this one.
 */
package world.dragon.template.freemarker;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

/**
 * 模板模型编码变化事件
 * @see BroadcastEvent
 * @see TemplateModelCodecSupport
 * @see TemplateModelWrapper
 */
public final class TemplateModelCodecEvent extends BroadcastEvent {

  private static final long serialVersionUID = -2001691296784748141L;

  /**
   * 添加{@link TemplateModelCodecSupport}事件
   */
  public final static int CODEC_REGIST_EVENT = 1;
  /**
   * 移除{@link TemplateModelCodecSupport}事件
   */
  public final static int CODEC_REMOVE_EVENT = 2;
  /**
   * 改变{@link TemplateModelCodecSupport}事件
   */
  public final static int CODEC_CHANGE_EVENT = 3;

  /**
   * Built by reflecting over this class's constants with the "CODEC_" prefix; getEventName uses it
   * to resolve a type code to a name.
   */
  public final static ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(TemplateModelCodecEvent.class, "CODEC_");

  /**
   * 模板模型编码类型
   */
  public final static String CODEC_TYPE  = "CODEC_TYPE";
  /**
   * 模板模型编码支持
   */
  public final static String CODEC_SUPPORT             = "CODEC_SUPPORT";
  
  //------------------------------------------------------change 模型
  /**
   * 替换之前的编码模型
   */
  public final static String CODEC_CHANGE_BEFORE_CODEC = "CODEC_CHANGE_BEFORE_CODEC";
  
  /**
   * In a change event this holds the new codec, while CODEC_CHANGE_BEFORE_CODEC holds the one it
   * replaced.
   */
  public final static String CODEC_CHANGE_CHANGE_CODEC   = "CODEC_CHANGE_CHANGE_CODEC";
  
  public final static String getEventName(int caseValue){
    return CONSTANT_MAP.getConstantName(caseValue);
  }
  
  public String getEventName() {
    return getEventName(getType());
  }

  /**
   * TemplateModelWrapper checks this before building an event, so no event objects are created
   * when the broker does not accept this event class.
   */
  public final static boolean isAvailable() {
    return BroadcastEventBroker.getInstance().isAcceptable(TemplateModelCodecEvent.class);
  }

  /**
   * 构造一个模板模型编码事件
   * @param type 编码模型事件类型
   */
  public TemplateModelCodecEvent(int type){
    super(type);
  }

  protected Class<? extends BroadcastEvent> getEventClassType() {
    return TemplateModelCodecEvent.class;
  }

  public abstract static class Listener extends BroadcastEventListenerAdapter<TemplateModelCodecEvent> {
    protected Listener() {
      this(false);
    }
    protected Listener(boolean auto) {
      super(TemplateModelCodecEvent.class, auto);
    }
  }
}
