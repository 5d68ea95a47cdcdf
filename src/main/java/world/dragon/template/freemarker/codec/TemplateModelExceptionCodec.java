/*
 * Registers for every Throwable and wraps it in TemplateExceptionModelImpl, so templates print the
 * exception as a description while the Throwable stays available as the nested object.
 */
package world.dragon.template.freemarker.codec;

import freemarker.template.TemplateModel;

import world.dragon.template.freemarker.TemplateModelCodecSupport;
import world.dragon.template.freemarker.model.TemplateExceptionModel;

/**
 * Exception 转换
 * 
 */
public final class TemplateModelExceptionCodec
		extends TemplateModelCodecSupport {
	public TemplateModelExceptionCodec() {
		super(Throwable.class);
	}

	public TemplateModel decode(Object obj) {
		return new TemplateExceptionModel.TemplateExceptionModelImpl((Throwable) obj);
	}
}
