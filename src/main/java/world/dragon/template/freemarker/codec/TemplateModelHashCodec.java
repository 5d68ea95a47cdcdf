/*
 * Exposes a Map to FreeMarker as a hash. decode wraps the map without copying it, so get and put
 * act on the caller's map directly, and each value that is looked up is converted by
 * TemplateModelWrapper.
 */
package world.dragon.template.freemarker.codec;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.Serializable;
import java.util.Map;

import world.dragon.template.freemarker.TemplateModelCodecSupport;
import world.dragon.template.freemarker.TemplateModelWrapper;
import world.dragon.template.freemarker.model.TemplateNestedObjectModel;

/**
 * Map型
 * 
 */
public final class TemplateModelHashCodec extends TemplateModelCodecSupport {
	public TemplateModelHashCodec() {
		super(Map.class);
	}

	public final TemplateModel decode(Object node) {
		return new MapTemplateModel((Map) node);
	}

	public static class MapTemplateModel
			extends TemplateNestedObjectModel.Impl
			implements TemplateHashModel, Serializable {
		final Map<String, Object> map;

		public MapTemplateModel(Map<String, Object> map) {
			super(map);
			this.map = map;
		}

		/** {@inheritDoc} */
		public final TemplateModel get(String key) throws TemplateModelException {
			return TemplateModelWrapper.convert(map.get(key));
		}

		/** {@inheritDoc} */
		public final boolean isEmpty() throws TemplateModelException {
			// Unlike the attribute and selector models, this result follows the map's actual
			// contents.
			return map.isEmpty();
		}

		public void put(String key, Object value) {
			// The value is stored raw, unconverted, into the supplied map, where its other holders
			// can see it.
			map.put(key, value);
		}
	}
}
