/*
 * Describes an exception as a FreeMarker string value. TemplateExceptionModelImpl keeps the
 * Throwable as its nested object and renders it through Descripter.makeDescription whenever a
 * template prints it.
 */
package world.dragon.template.freemarker.model;

import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import world.dragon.util.Descripter;

/**
 * 描述一个异常
 * 
 * 
 */
public interface TemplateExceptionModel extends TemplateScalarModel, TemplateNestedObjectModel {
	/** 描述一个异常模板 */
	public class TemplateExceptionModelImpl
			extends Impl
			implements TemplateExceptionModel {
		public TemplateExceptionModelImpl(Throwable thw) {
			super(thw);
		}

		/** {@inheritDoc} */
		public final String getAsString() throws TemplateModelException {
			// getNestedObject unwraps nested models first, so the description is built from the
			// innermost object.
			return Descripter.makeDescription(getNestedObject());
		}
	}
}
