/*
 * Template method that reports whether the root mapping of the current environment holds its first
 * argument as a key. With no arguments, or when the root is not a Map, it returns false.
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
 * 获取当前的环境参数是否包含指定的key
 * 
 * 
 */
public final class ContainKeyModel
		implements TemplateMethodModelMod {
	/** {@inheritDoc} */
	public final TemplateModel exec(Environment env, List<String> arguments) throws TemplateModelException {
		if (arguments == null || arguments.size() == 0) {
			return TemplateBooleanModel.FALSE;
		}

		// A null argument becomes the text "null" here, and that literal key is what gets looked
		// up.
		String path = String.valueOf(arguments.get(0));
		Object current = TemplateUtilities.getRootMapping(env);
		if (current instanceof Map) {
			// Only the key's presence is checked, so a key mapped to null still gives true.
			return ((Map) current).containsKey(path) ? TemplateBooleanModel.TRUE : TemplateBooleanModel.FALSE;
		}
		return TemplateBooleanModel.FALSE;
	}
}
