package world.dragon.template.freemarker;

import freemarker.template.TemplateModel;

/**
 * 是Object类型到模板模型{@link TemplateModel}的编码转换器公共基类
 */
public abstract class TemplateModelCodecSupport {

  public final static int PRIMITIVE_TYPE_BY_CLASS     = 1;
  public final static int PRIMITIVE_TYPE_BY_INTERFACE = 2;
  public final static int PRIMITIVE_TYPE_BY_INSTANCE  = 3;

  //--System Primitive TYPE Dispatch--class/interface
  private final Class[] typeArray;

  /**
   * 构造一个Model模型支持
   * @param array 模型支持类型
   */
  protected TemplateModelCodecSupport(Class... array) {
    // The array is kept as passed, not copied. Changing it after registration does not change what
    // the wrapper has registered.
    this.typeArray = array;
  }

  /**
   * 获取模型支持类型数组
   * @return 返回模型支持类型数组
   */
  public final Class[] getTypeArray() {
    return this.typeArray;
  }

  /**
   * <p>
   * 把对象实体<code>object</code>编码为{@link TemplateModel模型}
   * </p>
   * @param object 编码的对象实体
   * @return {@link TemplateModel}对象
   */
  public abstract TemplateModel decode(Object object);
}
