/*
 * Directive that writes a substring of source, running from the from offset to the optional to
 * offset, straight to the template output.
 */
package world.dragon.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.Map;

import world.dragon.lang.ExceptionGW;

/**
 * 字符串截取
 * <p>
 * String[,int from ,int to]
 * </p>
 * 
 * 
 * 
 */
public final class SubStringModel
		extends TemplateDelegateModel.Impl {
	/** {@inheritDoc} */
	protected final void delegate(Environment env, Map<String, String> args) throws TemplateException {
		String source = args.get("source");
		String from = args.get("from");
		String to = args.get("to");

		// Any failure, such as a missing from, an offset out of range or a write error, goes to
		// ExceptionGW.ignore instead of stopping the rendering.
		try {
			String convert;
			if (to == null) {
				// For source "template", from 4 gives "late", and adding to 6 gives "la".
				convert = source.substring(Integer.parseInt(from));
			} else {
				convert = source.substring(Integer.parseInt(from), Integer.parseInt(to));
			}

			env.getOut().write(convert);
		} catch (Throwable thw) {
			ExceptionGW.ignore(thw, "SubStringModel.template.echo.error");
		}
	}
}
