package world.dragon.template.freemarker;

import freemarker.core.Environment;
import freemarker.template.TemplateModel;

import java.util.List;

/**
 * 处理模板方法节点
 */
public interface TemplateMethodBrokeNode {

  /**
   * 运行节点,模板处理方法建议尽量不要抛出异常
   * @param env 模板运行环境
   * @param arguments 模板方法参数
   * @return {@link freemarker.template.TemplateModel}
   * @throws Exception 不可预知
   */
  public TemplateModel exec(Environment env,List<String> arguments) throws Exception;
}
