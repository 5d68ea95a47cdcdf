/*
 * Gives AttributeInstanceEventListener an empty valueChanged, so subclasses override only the
 * callbacks they need.
 */
package world.dragon.model;

import world.dragon.util.AttributeInstanceEventListener;

/**
 * モデルの属性値変更通知を受け取るリスナ<br />
 * モデルインスタンスの属性値はAPI{@link AttributeModel#setAttribute(String, Object)}を通し,
 * かつモデルがデフォルトモードで動作している場合，
 * 変更通知イベントが発行される
 *
 */
public abstract class ModelEventListenerAdapter implements
		AttributeInstanceEventListener {

	/**
	 * Ignores every change by default.
	 */
	@Override
	public void valueChanged(String attributeKey, int eventType,
			Object targetValue, Object targetOption, Object addValue,
			Object addOption) {
	}
}
