/*
 * Static helpers for FreeMarker directive and method code. One reads back the mapping that
 * FreemarkerTemplateInformation.process stores in the environment under ROOT_MAPPING. Others read
 * a directive attribute, with an optional required check, and read a named field from a hash
 * model, a nested object model or a plain object.
 */
package world.dragon.template.freemarker;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.Map;

import world.dragon.lang.Constant;
import world.dragon.lang.Reflector;
import world.dragon.template.freemarker.model.TemplateNestedObjectModel;

/**
 * 模板辅助函数类
 */
public final class TemplateUtilities {

  /**
   * {@link Environment}的自定义属性名,值为传给模板处理的映射数据
   */
  public final static String ROOT_MAPPING = TemplateUtilities.class.getName().concat(".root.mapping");

  /**
   * 获取传给模板处理的映射数据
   * @param env 模板运行环境
   * @return 映射数据,不是{@link Map}时返回<code>null</code>
   */
  @SuppressWarnings("unchecked")
  public final static Map<String,Object> getRootMapping(Environment env){
    Object mapping = env.getCustomAttribute(ROOT_MAPPING);
    // Returns null both when no mapping was stored and when the mapping passed to process was not
    // a Map, such as a bean.
    return mapping instanceof Map ? (Map<String,Object>) mapping : null;
  }

  /**
   * 获取标签属性
   * @param attributes 标签属性map对象
   * @param key 属性键值
   * @param robust 属性缺失时是否抛出异常
   * @return 返回属性值,属性为NULL时返回空字符串;如果<code>robust</code>为<code>true</code>则属性为NULL时抛出{@link TemplateModelException}
   * @throws TemplateException 属性缺失
   */
  public final static String getAttribute(Map<String,String> attributes, String key, boolean robust) throws TemplateException{
    String value = attributes.get(key);
    // With robust false a missing key gives the blank string, so a missing attribute and an empty
    // one look the same to the caller.
    if(value == null && robust){
      throw new TemplateModelException(key + " is missing!");
    }
    return value == null ? Constant.BLANK_STRING : value;
  }

  /**
   * 获取对象属性字段
   * @param source 实体对象或者{@link TemplateHashModel}对象
   * @param name 字段名称
   * @return 返回对象属性字段
   * @throws TemplateException 读取模板模型出错
   */
  public static final Object getAttribute(Object source, String name) throws TemplateException{
    // TemplateHashModel is tested first, so an object that is both a hash and a nested object
    // model is read through the hash path.
    if(source instanceof TemplateHashModel){
      return _getAttribute((TemplateHashModel)source, name);
    }else if(source instanceof TemplateNestedObjectModel){
      // The wrapped object is unwrapped first so reflection reads the field from the real
      // instance.
      return Reflector.getInstanceAttribute(((TemplateNestedObjectModel)source).getNestedObject(), name);
    }
    return Reflector.getInstanceAttribute(source, name);
  }

  private static final Object _getAttribute(TemplateHashModel source, String name) throws TemplateException{
    TemplateModel template = source.get(name);
    // Hash values are mapped back to plain Java: a nested object model yields its object, a scalar
    // its string, any other model its toString, and a missing key null.
    if(template instanceof TemplateNestedObjectModel){
      return ((TemplateNestedObjectModel)template).getNestedObject();
    }else if(template instanceof TemplateScalarModel){
      return ((TemplateScalarModel)template).getAsString();
    }else{
      return template == null ? null : template.toString();
    }
  }

}
