/*
 * Gives template method models an entry point that takes string arguments. The default exec(List)
 * flattens each FreeMarker argument to text and passes the list, together with the current
 * Environment, to the two-argument exec that implementations provide.
 */
package world.dragon.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateNumberModel;
import freemarker.template.TemplateScalarModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 方法模型集合
 * 
 * 
 */
public interface TemplateMethodModelMod
		extends TemplateMethodModelEx {

	/** FreeMarker的调用,参数转为不带格式的字符串,以当前环境转给{@link #exec(Environment, List)} */
	@SuppressWarnings("unchecked")
	public default Object exec(List arguments) throws TemplateModelException {
		List<String> args = new ArrayList<String>(arguments.size());
		for (Object arg : arguments) {
			// Numbers use Number.toString, so 2.5 becomes "2.5" with no locale formatting; scalars
			// give their string, and any other model falls back to its own toString.
			Object value = arg instanceof TemplateNumberModel ? ((TemplateNumberModel) arg).getAsNumber()
					: arg instanceof TemplateScalarModel ? ((TemplateScalarModel) arg).getAsString() : arg;
			// A null value stays null in the list rather than becoming "null".
			args.add(value == null ? null : value.toString());
		}
		// Environment.getCurrentEnvironment reads the environment bound to the thread that is
		// processing the template.
		return exec(Environment.getCurrentEnvironment(), args);
	}

	public TemplateModel exec(Environment env, List<String> arguments) throws TemplateModelException;
}
