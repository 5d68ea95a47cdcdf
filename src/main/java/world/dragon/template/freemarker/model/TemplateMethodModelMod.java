package world.dragon.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * 方法模型集合
 * 
 * 
 */
public interface TemplateMethodModelMod
		extends TemplateModel {

	public TemplateModel exec(Environment env, List<String> arguments) throws TemplateModelException;
}
