package world.dragon.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 方法模型集合
 * 
 * 
 */
public interface TemplateMethodModelMod
		extends TemplateMethodModel {

	/** FreeMarker的调用,以当前环境转给{@link #exec(Environment, List)} */
	@SuppressWarnings("unchecked")
	public default Object exec(List arguments) throws TemplateModelException {
		return exec(Environment.getCurrentEnvironment(), arguments);
	}

	public TemplateModel exec(Environment env, List<String> arguments) throws TemplateModelException;
}
