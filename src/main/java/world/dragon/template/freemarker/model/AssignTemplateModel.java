/*
 * Directive that copies each of its attributes, already turned into strings, into the template's
 * root mapping and overwrites keys that are already there.
 */
package world.dragon.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.Map;

import world.dragon.template.freemarker.TemplateUtilities;

/**
 * assign 的定制版本
 * 
 * 
 */
public final class AssignTemplateModel extends TemplateDelegateModel.Impl {
	/** {@inheritDoc} */
	protected final void delegate(Environment env, Map<String, String> args) throws TemplateException {
		Map<String, Object> map = TemplateUtilities.getRootMapping(env);
		// If the directive has a body, attrs also holds the rendered body under KEY_EVALUATE_BODY,
		// so that entry is copied into the root mapping as well.
		for (Map.Entry<String, String> entry : args.entrySet()) {
			map.put(entry.getKey(), entry.getValue());
		}
	}
}
