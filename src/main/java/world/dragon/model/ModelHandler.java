/*
 * Defines the hooks that ModelInfoEntryImpl calls at each model lifecycle step and value change.
 * Every hook here does nothing, so a subclass overrides only those it needs.
 */
package world.dragon.model;

/**
 * モデルの拡張インタフェースを定義することで，モデルに対する動的な動作を実装するクラス<br />
 * ハンドラ自身は参照情報を保持することはないため，状態遷移についてはModelインスタンスに保持する必要がある<br />
 * この点から，インタセプタ的なモードで動作する
 * <p>
 * また，モデルの所有権を持っていないので解放処理の必要性はない
 * </p>
 *
 * @param <T>
 *
 */
public abstract class ModelHandler<T extends AttributeModel> {
	/**
	 * 指定されたタイプ名からモデルのミドルウェア上の名称を返す<br />
	 * デフォルトの実装はタイプ名をそのまま返す
	 *
	 * @param typeName
	 *            モデルのタイプ名称
	 * @return ミッドルウェア上のモデル名称
	 */
	public String getTargetClassName(final String typeName) {
		return typeName;
	}

	public void modelDestroy(T model) {
	}

	public void modelInspect(T model) {
	}

	public void syncAttributeRelation(final T model) {
	}

	public void modelValdate(final T model) throws Throwable {
	}

	public Object getDefaultAttribute(final T model, String attribute) {
		// Returning null lets the next handler supply a default, since ModelInfoEntryImpl takes
		// the first non-null result.
		return null;
	}

	public void modelCreate(T model) {
	}

	public void modelActivate(T model) {
	}

	public void modelDeactivate(T model) {
	}

	public void valueChanged(final T model, String key, final int eventType,
			Object targetValue, Object targetOption, Object addValue,
			Object addOption) {
	}

}
