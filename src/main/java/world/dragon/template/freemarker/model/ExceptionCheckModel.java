/*
 * Template method that looks up its first argument in the environment's root mapping and returns
 * true when the stored value is a Throwable or a TemplateExceptionModel.
 */
package world.dragon.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import world.dragon.template.freemarker.TemplateUtilities;

/**
 * 检查当前环境参数中指定key 的值是否为异常（这里只支持map）
 * 
 * 
 */
public final class ExceptionCheckModel
		implements TemplateMethodModelMod {
	/** {@inheritDoc} */
	public final TemplateModel exec(Environment env, List<String> arguments) throws TemplateModelException {
		// With no arguments there is no key to check, so the answer is false.
		if (arguments == null || arguments.size() == 0) {
			return TemplateBooleanModel.FALSE;
		}

		String path = String.valueOf(arguments.get(0));
		Object value = null;
		Object current = TemplateUtilities.getRootMapping(env);
		// A root that is not a Map gives false without any lookup.
		if (current instanceof Map) {
			value = ((Map) current).get(path);
		} else {
			return TemplateBooleanModel.FALSE;
		}

		// Both raw exceptions and exceptions already wrapped by the exception codec count. A
		// missing key gives null, and so false.
		return ((value instanceof Throwable) || (value instanceof TemplateExceptionModel)) ? TemplateBooleanModel.TRUE
				: TemplateBooleanModel.FALSE;
	}
}
