/*
 * Turns any Iterable into a FreeMarker sequence. Its elements are copied into a private array at
 * construction, so get and size read that snapshot rather than iterating the source again.
 * Elements that are already TemplateModels are returned as they are; all others go through
 * TemplateModelWrapper.
 */
package world.dragon.template.freemarker.codec;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.io.Serializable;
import java.util.List;

import world.dragon.lang.ResourceContext;
import world.dragon.template.freemarker.TemplateModelCodecSupport;
import world.dragon.template.freemarker.TemplateModelWrapper;
import world.dragon.template.freemarker.model.TemplateNestedObjectModel;

/**
 * 集合型
 * 
 */
public final class TemplateModelCollectionCodec extends TemplateModelCodecSupport {
	public TemplateModelCollectionCodec() {
		super(Iterable.class);
	}

	public TemplateModel decode(Object node) {
		return new CollectionTemplateModel((Iterable) node);
	}

	public static class CollectionTemplateModel
			extends TemplateNestedObjectModel.Impl
			implements TemplateSequenceModel, Serializable {
		private static final long serialVersionUID = 6188521961797766303L;
		final Object[] array;
		final int length;

		public CollectionTemplateModel(Iterable iterable) {
			super(iterable);
			List list = null;
			// The list borrowed from ResourceContext is used only for the copy and is handed back
			// in finally even when iteration throws. If getList itself fails, list is still null
			// at that point.
			try {
				list = ResourceContext.getList();
				for (Object obj : iterable) {
					list.add(obj);
				}
				this.array = list.toArray();
				this.length = array.length;
			} finally {
				ResourceContext.recycleList(list);
			}
		}

		/**
		 * The array form copies ts, so later changes to the caller's array do not show up in the
		 * model.
		 */
		public CollectionTemplateModel(Object[] ts) {
			super(ts);
			this.length = ts.length;
			this.array = new Object[this.length];
			System.arraycopy(ts, 0, this.array, 0, this.length);
		}

		/** {@inheritDoc} */
		public TemplateModel get(int index) throws TemplateModelException {
			// An index outside 0 to length-1 throws ArrayIndexOutOfBoundsException from the array
			// access.
			Object obj = array[index];
			return (obj instanceof TemplateModel) ? (TemplateModel) obj : TemplateModelWrapper.convert(obj);
		}

		/** {@inheritDoc} */
		public int size() throws TemplateModelException {
			return length;
		}
	}
}
