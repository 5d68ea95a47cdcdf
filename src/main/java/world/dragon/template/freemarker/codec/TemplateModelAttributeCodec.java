/*
 * Adapts AttributeInstance objects to FreeMarker hashes. The superclass constructor registers the
 * codec for AttributeInstance, and decode wraps each node in InnerModel. InnerModel reads
 * attributes with getAttribute, converting each value with TemplateModelWrapper, and writes them
 * back with setAttribute.
 */
package world.dragon.template.freemarker.codec;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.Serializable;

import world.dragon.template.freemarker.TemplateModelCodecSupport;
import world.dragon.template.freemarker.TemplateModelWrapper;
import world.dragon.template.freemarker.model.TemplateNestedObjectModel;
import world.dragon.util.AttributeInstance;

/**
 * 属性变更
 * 
 */
public final class TemplateModelAttributeCodec extends TemplateModelCodecSupport {
	public TemplateModelAttributeCodec() {
		super(AttributeInstance.class);
	}

	/**
	 * The node must be an AttributeInstance; any other type fails the cast with
	 * ClassCastException.
	 */
	public final TemplateModel decode(Object node) {
		return new InnerModel((AttributeInstance) node);
	}

	static class InnerModel
			extends TemplateNestedObjectModel.Impl
			implements TemplateHashModel, Serializable {
		private static final long serialVersionUID = 6176128309573146941L;
		final AttributeInstance node;

		InnerModel(AttributeInstance node) {
			super(node);
			this.node = node;
		}

		/** {@inheritDoc} */
		public final TemplateModel get(String key) throws TemplateModelException {
			return TemplateModelWrapper.convert(node.getAttribute(key));
		}

		/** {@inheritDoc} */
		public final boolean isEmpty() throws TemplateModelException {
			// Reports non-empty whatever attributes the node holds, so a template never treats the
			// wrapper as an empty hash.
			return false;
		}

		/** {@inheritDoc} */
		public final void put(String key, Object value) {
			// Writes go straight into the wrapped node, so the value is seen by any other holder
			// of that AttributeInstance.
			node.setAttribute(key, value);
		}
	}
}
