/*
 * Template method that turns its first argument into a number. With one argument it uses
 * NumberUtil.convertNumeric; with two, Integer.parseInt uses the second argument as the radix.
 */
package world.dragon.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.SimpleNumber;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;

import world.dragon.util.NumberUtil;

/**
 * 负责转换数字，可选第二个参数指定进制
 * 
 * 
 */
public final class ParseIntegerModel
		implements TemplateMethodModelMod {
	/** {@inheritDoc} */
	public final TemplateModel exec(Environment env, List<String> arguments) throws TemplateModelException {
		int ln = arguments.size();
		// Zero arguments or more than two raise a plain RuntimeException rather than a
		// TemplateModelException.
		if (ln < 1 || ln > 2) {
			throw new RuntimeException("invalid arg count");
		}

		String number = arguments.get(0);
		switch (ln) {
		case 1:
			return new SimpleNumber(NumberUtil.convertNumeric(number, false));
		case 2:
			int radix = NumberUtil.convertInt(arguments.get(1));
			// For ("ff", "16") the radix is 16 and the result is 255; a digit that is not valid
			// for the radix throws NumberFormatException.
			return new SimpleNumber(Integer.parseInt(number, radix));
		default:
			return new SimpleNumber(0);
		}
	}
}
