/*
 * Marks a template model that stands for an underlying Java object and lets callers get that
 * object back. Impl stores the object and, if it is itself such a model, asks it for its nested
 * object instead.
 */
package world.dragon.template.freemarker.model;

import freemarker.template.TemplateModel;

/**
 * 表示一个内嵌实体
 * 
 * <p>
 * 如果属性实现了该接口，默认代表了一个实际的实体
 * </p>
 * 
 * 
 */
public interface TemplateNestedObjectModel extends TemplateModel {
	/** 获取内嵌对象 */
	Object getNestedObject();

	/** 如果有套娃的情况，返回实际实体 */
	public abstract class Impl implements TemplateNestedObjectModel {
		final Object nestedObject;

		/** 指定一个实际实体 */
		public Impl(Object nestedObject) {
			this.nestedObject = nestedObject;
		}

		/** {@inheritDoc} */
		public final Object getNestedObject() {
			// If A wraps B and B wraps object x, A.getNestedObject() asks B and returns x, so
			// chains of Impl resolve to the innermost object.
			return (nestedObject instanceof TemplateNestedObjectModel)
					? ((TemplateNestedObjectModel) nestedObject).getNestedObject()
					: nestedObject;
		}
	}
}
