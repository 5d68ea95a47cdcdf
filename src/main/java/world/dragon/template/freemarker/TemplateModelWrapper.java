/*
 * ObjectWrapper installed in the processor's configuration that turns data objects into
 * TemplateModels through a registry of codecs. Each codec lists types; final classes go into
 * mapClass for exact lookup, all others into mapInterface, which is scanned with isAssignableFrom.
 * A match found by the scan is cached in mapClass, so later lookups for that class are a direct
 * hit. Objects that already are TemplateModels pass through unchanged, and objects no codec covers
 * become a SimpleScalar of their String.valueOf text. Registration and removal broadcast
 * TemplateModelCodecEvent when the broker accepts it.
 */
package world.dragon.template.freemarker;

import freemarker.template.ObjectWrapper;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;

import java.lang.reflect.Modifier;

import world.dragon.event.BroadcastEventBroker;
import world.dragon.template.freemarker.codec.TemplateModelAttributeCodec;
import world.dragon.template.freemarker.codec.TemplateModelBooleanCodec;
import world.dragon.template.freemarker.codec.TemplateModelCollectionCodec;
import world.dragon.template.freemarker.codec.TemplateModelExceptionCodec;
import world.dragon.template.freemarker.codec.TemplateModelHashCodec;
import world.dragon.template.freemarker.codec.TemplateModelNumberCodec;
import world.dragon.template.freemarker.codec.TemplateModelSelectorCodec;
import world.dragon.util.ArrayMap;

/**
 * <p>
 * {@link TemplateModelWrapper}是一个封装把任意对象{@link Object}转换为模板模型 {@link TemplateModel}
 * ，实现了{@link TemplateModelWrapper#regist(TemplateModelCodecSupport)}和
 * {@link TemplateModelWrapper#remove(TemplateModelCodecSupport)}抽象接口，
 * 保证任意时刻只存在一个实例。
 * </p>
 */
public final class TemplateModelWrapper implements ObjectWrapper {

  private static TemplateModelWrapper wrapper = null;
  /**
   * 获取模板模型封装对象
   * @return {@link TemplateModelWrapper} 不可能为<code>null</code>
   */
  public static final synchronized TemplateModelWrapper getWrapper() {
    // Lazily created under the class lock; the seven default codecs are registered before the
    // instance is returned.
    if (wrapper == null) {
      wrapper = new TemplateModelWrapper();
      wrapper.regist(new TemplateModelHashCodec());
      wrapper.regist(new TemplateModelCollectionCodec());
      wrapper.regist(new TemplateModelSelectorCodec());
      wrapper.regist(new TemplateModelBooleanCodec());
      wrapper.regist(new TemplateModelNumberCodec());
      wrapper.regist(new TemplateModelAttributeCodec());
      wrapper.regist(new TemplateModelExceptionCodec());
    }
    return wrapper;
  }

  /**
   * 把任意类型的对象封装为 {@link TemplateModel}模板模型并暴露服务
   * @param obj 实体类型
   * @return 模板模型,可能为<code>null</code>
   */
  public static final TemplateModel convert(Object obj) {
    // Static shortcut for code that has no reference to the wrapper.
    return getWrapper().wrap(obj);
  }

  private final ArrayMap<Class<?>,TemplateModelCodecSupport> mapClass = new ArrayMap<Class<?>,TemplateModelCodecSupport>();

  private final ArrayMap<Class<?>,TemplateModelCodecSupport> mapInterface = new ArrayMap<Class<?>,TemplateModelCodecSupport>();

  private TemplateModelWrapper() {

  }

  /**
   * 把数据实体转换为{@link TemplateModel}对象
   * @param obj 实体类型,可能为<code>null</code>
   * @return 选出的TemplateModel模板,可能为<code>null</code>
   */
  public final TemplateModel wrap(Object obj) {
    if (obj == null) {
      return null;
    }
    if (obj instanceof TemplateModel) {
      return (TemplateModel) obj;
    }
    Class<?> clazz = obj.getClass();
    TemplateModelCodecSupport codec = lookupInterfaceCodec(clazz);
    // A type no codec covers renders as text, for example an object whose toString is "42" becomes
    // the scalar "42".
    return codec == null ? new SimpleScalar(String.valueOf(obj)) : codec.decode(obj);
  }

  /**
   * 注销注册在数据实体跟TemplateModel模板之间的Codec支持
   * @param codec 被注销的codec
   */
  public final synchronized void remove(TemplateModelCodecSupport codec) {
    // A codec may be stored under several keys, including classes cached by lookupInterfaceCodec,
    // so the loop keeps searching until none remain.
    int index = mapInterface.getValueIndex(codec);
    while (index >= 0) {
      Class clazz = mapInterface.getKeyByIndex(index);
      eventRemove(codec, clazz);
      mapInterface.removeByIndex(index);
      // The index is looked up again after each removal because removing an entry can shift the
      // indices of the rest.
      index = mapInterface.getValueIndex(codec);
    }
    index = mapClass.getValueIndex(codec);
    while (index >= 0) {
      Class clazz = mapClass.getKeyByIndex(index);
      eventRemove(codec, clazz);

      mapClass.removeByIndex(index);
      index = mapClass.getValueIndex(codec);
    }

  }
  
  private final void eventRemove(TemplateModelCodecSupport codec, Class clazz){
    // Nothing is built or sent when the broker does not accept this event class.
    if(BroadcastEventBroker.getInstance().isAcceptable(TemplateModelCodecEvent.class)){
      TemplateModelCodecEvent event = new TemplateModelCodecEvent(TemplateModelCodecEvent.CODEC_REMOVE_EVENT);
      event.setAttribute(TemplateModelCodecEvent.CODEC_SUPPORT, codec);
      event.setAttribute(TemplateModelCodecEvent.CODEC_TYPE, clazz);
      BroadcastEventBroker.getInstance().broadcast(event);
    }
  }

  /**
   * 注册一个编码模板到模型模板之间编码支持
   * @param codec 编码支持模型
   */
  public final synchronized void regist(TemplateModelCodecSupport codec) {
    Class[] array = codec.getTypeArray();
    int length = array.length;
    for (int i = 0; i < length; i++) {
      Class clazz = array[i];
      // Modifier.isFinal is false for interfaces and non-final classes, so only final classes such
      // as String are matched exactly; everything else is matched by assignability.
      int mod = clazz.getModifiers();
      TemplateModelCodecSupport support = null;
      if (Modifier.isFinal(mod)) {
        // put returns the codec previously stored for the type, which decides between a register
        // event and a change event below.
        support = mapClass.put(clazz, codec);
      } else {
        support = mapInterface.put(clazz, codec);
      }
      if (TemplateModelCodecEvent.isAvailable()) {
        if (support == null) {
          TemplateModelCodecEvent event = new TemplateModelCodecEvent(TemplateModelCodecEvent.CODEC_REGIST_EVENT);
          event.setAttribute(TemplateModelCodecEvent.CODEC_SUPPORT, codec);
          event.setAttribute(TemplateModelCodecEvent.CODEC_TYPE, clazz);
          BroadcastEventBroker.getInstance().broadcast(event);
        } else {
          TemplateModelCodecEvent event = new TemplateModelCodecEvent(TemplateModelCodecEvent.CODEC_CHANGE_EVENT);
          event.setAttribute(TemplateModelCodecEvent.CODEC_CHANGE_BEFORE_CODEC, support);
          event.setAttribute(TemplateModelCodecEvent.CODEC_CHANGE_CHANGE_CODEC, codec);
          event.setAttribute(TemplateModelCodecEvent.CODEC_TYPE, clazz);
          BroadcastEventBroker.getInstance().broadcast(event);
        }
      }
    }
  }

  private final synchronized TemplateModelCodecSupport lookupInterfaceCodec(Class clazz) {
    // Exact hit for final classes and for classes already cached by an earlier scan.
    TemplateModelCodecSupport codec = mapClass.get(clazz);
    if (codec != null) {
      return codec;
    }
    final ArrayMap<Class<?>,TemplateModelCodecSupport> map = mapInterface;
    int length = map.size();
    for (int i = 0; i < length; i++) {
      Class inf = map.getKeyByIndex(i);
      // The first entry in mapInterface's index order whose type is assignable from the class
      // wins, so when a class fits several registered types the entry order decides which codec is
      // used.
      if (inf.isAssignableFrom(clazz)) {
        codec = map.getValueByIndex(i);
        // Caches the match so the next object of this exact class skips the scan.
        mapClass.put(clazz, codec);
        return codec;
      }
    }
    // No match; wrap then falls back to a string scalar.
    return null;
  }

}
