/*
 * Presents an ISelector or CommonDataSheet either as a row-by-row FreeMarker collection or as a
 * hash of the current row. SelectableTemplateModel acts as its own iterator and tracks a shared
 * mode field. iterator() opens the sheet on the first call and rewinds it on later calls; hasNext
 * resets the mode when the rows run out; get in unknown mode moves to the first row and then stays
 * in map mode. destroy closes the wrapped sheet.
 */
package world.dragon.template.freemarker.codec;

import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import world.dragon.lang.Destroyable;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.template.freemarker.TemplateModelCodecSupport;
import world.dragon.template.freemarker.TemplateModelWrapper;
import world.dragon.template.freemarker.model.TemplateNestedObjectModel;
import world.dragon.util.ISelector;
import world.dragon.util.SelectorWrapper;
import world.dragon.util.param.CommonDataSheet;

/**
 * Selector
 * 
 */
public final class TemplateModelSelectorCodec extends TemplateModelCodecSupport {
	public TemplateModelSelectorCodec() {
		super(ISelector.class, CommonDataSheet.class);
	}

	public final TemplateModel decode(Object node) {
		return new SelectableTemplateModel(node);
	}

	public static class SelectableTemplateModel
			extends TemplateNestedObjectModel.Impl
			implements TemplateCollectionModel, TemplateModelIterator, TemplateHashModel,
			Destroyable, Serializable {
		private static final long serialVersionUID = -7822230408342308919L;
		final ISelector sheet;

		boolean open = false;

		public SelectableTemplateModel(Object sheet) {
			super(sheet);
			// SelectorWrapper.wrap normalizes both registered input types so the rest of the class
			// uses only the ISelector interface.
			this.sheet = SelectorWrapper.wrap(sheet);
		}

		/** 配合iterator use: 0 初始 1-循环 2- map模式 */
		int mode = MODE_UNKNOWN;
		private static final int MODE_UNKNOWN = 0;
		private static final int MODE_ITERATOR = 1;
		private static final int MODE_MAP = 2;

		/** {@inheritDoc} */
		public TemplateModelIterator iterator() throws TemplateModelException {
			// On the first call (MODE_UNKNOWN) the sheet is opened; in MODE_ITERATOR or MODE_MAP
			// it is rewound, so a second list over the same model starts again from the first row.
			// A loop that runs to the end leaves mode at MODE_UNKNOWN, so the next iterator()
			// calls open() again instead of rewind().
			switch (mode) {
			// first get iterator
			case MODE_UNKNOWN:
				mode = MODE_ITERATOR;
				try {
					sheet.open();
				} catch (Exception e) {
					throw new TemplateModelException("Sheet open error!", e);
				}
				break;
			case MODE_ITERATOR:
			case MODE_MAP:
				mode = MODE_ITERATOR;
				try {
					sheet.rewind();
				} catch (Exception e) {
					throw new TemplateModelException("Sheet open error!", e);
				}
				break;
			default:
				ExceptionGW.filterMessage(-1, "invalid");
			}

			return this;
		}

		/** {@inheritDoc} */
		public TemplateModel next() throws TemplateModelException {
			try {
				// An IOException from advancing is dropped, and a row model is still built from
				// the sheet's current position.
				sheet.next();
			} catch (IOException e) {
			}
			// Each call builds a new InnerMapModel, whose row is taken from the sheet when it is
			// constructed, right after the cursor moved.
			return new InnerMapModel();
		}

		/** {@inheritDoc} */
		public final boolean hasNext() throws TemplateModelException {
			try {
				// Reaching the end, or an IOException from hasNext, returns false and resets mode
				// to MODE_UNKNOWN.
				if (sheet.hasNext()) {
					return true;
				}
			} catch (IOException e) {
			}
			mode = MODE_UNKNOWN;
			return false;
		}

		/** {@inheritDoc} */
		public TemplateModel get(String key) throws TemplateModelException {
			// On the first lookup in MODE_UNKNOWN this opens the sheet, moves to the first row,
			// discards the row model and switches to MODE_MAP, so later lookups read the same row
			// without advancing. In MODE_ITERATOR the switch is passed to
			// ExceptionGW.filterMessage, and if that returns, the result is null.
			switch (mode) {
			case MODE_UNKNOWN: {
				iterator();
				next();
				mode = MODE_MAP;
			}
				break;
			case MODE_ITERATOR:
				ExceptionGW.filterMessage(-1, "cannot switch [iterate mode] to [map mode]");
				return null;
			}

			// Map-mode values come straight from the sheet's current position, not from an
			// InnerMapModel.
			Object obj = sheet.getObject(key);
			return TemplateModelWrapper.convert(obj);
		}

		/** {@inheritDoc} */
		public boolean isEmpty() throws TemplateModelException {
			return false;
		}

		/** {@inheritDoc} */
		public final void destroy() {
			// The sheet is closed through ObjectFinalizer, which ends both the iteration and the
			// map modes.
			ObjectFinalizer.close(sheet);
		}

		/** 记录一条数据 和Map 的get方法一样 */
		public class InnerMapModel implements TemplateHashModel {
			/** 取下时的当前记录 */
			final Map<String, Object> row = SelectorWrapper.wrapSingleRecord(sheet, true);

			/** {@inheritDoc} */
			public TemplateModel get(String key) throws TemplateModelException {
				// Lookups read the row map that was captured when this model was created.
				Object obj = row.get(key);
				return TemplateModelWrapper.convert(obj);
			}

			/** {@inheritDoc} */
			public boolean isEmpty() throws TemplateModelException {
				return false;
			}
		}
	}
}
