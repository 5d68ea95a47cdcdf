/*
 * Single template-side function dispatcher, shared as "method" by FreemarkerTemplateProcessor,
 * that routes a call to a named sub-node. The first argument is the node key and the full argument
 * list, key included, is passed on; for example method("time", "yyyy") gives arguments ["time",
 * "yyyy"] and the time node reads index 1. Four nodes are installed by the constructor and more
 * can be added with registBrokeNode. Any exception from a node is rethrown as a
 * TemplateModelException that names the key.
 */
package world.dragon.template.freemarker;

import freemarker.core.Environment;
import freemarker.template.SimpleNumber;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

import world.dragon.template.freemarker.model.TemplateMethodModelMod;
import world.dragon.util.ArrayMap;
import world.dragon.util.DateUtil;
import world.dragon.util.UniqueKey;

/**
 * 定义Freemarker模板内函数,封装<code>unique</code>,<code>iNow</code>,<code>sNow</code>,<code>time</code>函数
 * 
 * @see freemarker.template.TemplateMethodModelEx
 */
public final class TemplateMethodBrokeModel implements TemplateMethodModelMod {

  private final static TemplateMethodBrokeModel model = new TemplateMethodBrokeModel();

  public final static TemplateMethodBrokeModel getModel() {
    return model;
  }

  final ArrayMap<String, TemplateMethodBrokeNode> map = new ArrayMap<String, TemplateMethodBrokeNode>();

  private TemplateMethodBrokeModel() {
    map.put("unique", new TemplateMethodBrokeNode() {

      public final TemplateModel exec(Environment env,List<String> arguments) throws Exception {
        return new SimpleScalar(UniqueKey.getUniqueKey());
      }
    });
    
    map.put("iNow", new TemplateMethodBrokeNode() {

      public final TemplateModel exec(Environment env,List<String> arguments) throws Exception {
        return new SimpleNumber(System.currentTimeMillis());
      }
    });
    
    map.put("sNow", new TemplateMethodBrokeNode() {

      public final TemplateModel exec(Environment env,List<String> arguments) throws Exception {
        return new SimpleScalar(DateUtil.getSerialTime());
      }
    });
    
    map.put("time", new TemplateMethodBrokeNode() {

      public final TemplateModel exec(Environment env,List<String> arguments) throws Exception {
        // Index 0 is the node key, so the format is at index 1 and at least two arguments are
        // required.
        if(arguments.size() < 2){
          throw new TemplateModelException("argument is null or size zero");
        }
        String format = arguments.get(1).toString();
        return new SimpleScalar(DateUtil.getFormatDate(format));
      }
    });
  }

  /**
   * Duplicate names are rejected, including the built-in four, so an existing node can never be
   * replaced.
   */
  public final synchronized void registBrokeNode(String name,TemplateMethodBrokeNode node) {
    if (map.containsKey(name)) {
      throw new RuntimeException("already regist node name:" + name);
    }
    map.put(name, node);
  }

  public final TemplateModel exec(Environment env,List<String> arguments)
      throws TemplateModelException {
    // A null or empty list has no key and is rejected before lookup.
    if(arguments== null || arguments.size()<1){
      throw new TemplateModelException("argument is null or size zero");
    }
    String key =arguments.get(0).toString();
    TemplateMethodBrokeNode node = map.get(key);
    if(node == null){
      // An unknown key fails the template call rather than returning an empty value.
      throw new TemplateModelException("cannot find sub node:" + key);
    }
    try {
      return node.exec(env, arguments);
    } catch (Exception e) {
      throw new TemplateModelException("process sub node error:" + key,e);
    } 
  }

}
