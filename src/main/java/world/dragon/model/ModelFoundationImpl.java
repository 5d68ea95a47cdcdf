/*
 * Implements the extra-info store and the description of ModelFoundation, and leaves the identity
 * to subclasses.
 */
package world.dragon.model;

import world.dragon.lang.ObjectFinalizer;
import world.dragon.util.ArrayMap;

/**
 * {@link ModelFoundation }の抽象実装クラス．
 *
 */
public abstract class ModelFoundationImpl implements ModelFoundation {
	/**
	 * Created lazily by the first setExtraInfo, so getExtraInfo returns null for any key until
	 * then.
	 */
	private ArrayMap<String, Object> attr = null;

	@Override
	public final Object getExtraInfo(String key) {
		return (attr == null) ? null : attr.getValue(key);
	}

	@Override
	public final void setExtraInfo(String key, Object object) {
		if (attr == null) {
			attr = ArrayMap.getInstance();
		}
		attr.put(key, object);
	}

	/**
	 * 本抽象実装のための共通解放処理
	 */
	@Override
	public void destroy() {
		// 保持MAPのResource解放
		ObjectFinalizer.finalizeMap(attr);
	}

	String description = null;

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public final String getDescription() {
		// Without a description, the model's id is returned instead.
		return description == null ? getId() : description;
	}
}
