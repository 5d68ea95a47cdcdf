/*
 * Maps boxed and primitive boolean values onto FreeMarker's shared TRUE and FALSE constants
 * instead of building a new model for each value.
 */
package world.dragon.template.freemarker.codec;

import freemarker.template.TemplateBooleanModel;
import freemarker.template.TemplateModel;

import world.dragon.template.freemarker.TemplateModelCodecSupport;

/**
 * boolean
 * 
 */
public class TemplateModelBooleanCodec
		extends TemplateModelCodecSupport {
	public TemplateModelBooleanCodec() {
		super(Boolean.class, boolean.class);
	}

	public final TemplateModel decode(Object obj) {
		// Unboxing a null obj would throw NullPointerException.
		boolean b = ((Boolean) obj).booleanValue();
		return b ? TemplateBooleanModel.TRUE : TemplateBooleanModel.FALSE;
	}
}
