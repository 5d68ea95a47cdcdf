/*
 * Turns a Number into a FreeMarker SimpleNumber model, naming Number.class as the handled type to
 * the support base.
 */
package world.dragon.template.freemarker.codec;

import freemarker.template.SimpleNumber;
import freemarker.template.TemplateModel;

import world.dragon.template.freemarker.TemplateModelCodecSupport;

/**
 * number
 * 
 */
public class TemplateModelNumberCodec
		extends TemplateModelCodecSupport {
	public TemplateModelNumberCodec() {
		super(Number.class);
	}

	/**
	 * Any argument that is not a Number fails the cast with ClassCastException.
	 */
	public final TemplateModel decode(Object obj) {
		return new SimpleNumber((Number) obj);
	}
}
