/*
 * Directive that cuts a slice out of the time attribute using the optional from and to offsets,
 * reformats it with DateUtil.getFormatDate according to format, and writes the result to the
 * template output.
 */
package world.dragon.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.Map;

import world.dragon.lang.ExceptionGW;
import world.dragon.util.DateUtil;

/**
 * 时间格式转换
 * 
 * 
 */
public final class ConvertTimeModel
		extends TemplateDelegateModel.Impl {
	/** {@inheritDoc} */
	protected final void delegate(Environment env, Map<String, String> args) throws TemplateException {
		String time = args.get("time");
		String from = args.get("from");
		String to = args.get("to");

		String source = extractSource(time, from, to);

		String format = args.get("format");
		String convert = DateUtil.getFormatDate(format, source);

		try {
			env.getOut().write(convert);

		} catch (Throwable thw) {
			// Write failures are handed to ExceptionGW.ignore instead of stopping the rendering.
			ExceptionGW.ignore(thw, "ConvertTimeModel.template.echo.error");
		}
	}

	/** 取得需要转换的原日期 */
	private final String extractSource(String time, String from, String to) {
		// With neither offset set the whole string is used. For time "12345678", from 4 gives
		// "5678", and from 0 with to 4 gives "1234".
		if (from == null && to == null) {
			return time; // 全部转换
		}

		String convert;
		if (to == null) {
			// to without from is not supported here, because Integer.parseInt(null) throws
			// NumberFormatException.
			convert = time.substring(Integer.parseInt(from));
		} else {
			convert = time.substring(Integer.parseInt(from), Integer.parseInt(to));
		}
		return convert;
	}
}
