package world.dragon.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ReflectUtil;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.HashedObjectContainer;
import world.dragon.util.ServiceContextContainer;

/**
 * モデルインスタンスの構造情報を保持するオーダフラットな実装クラス．<br />
 * モデルインスタンスの構成情報を完全に再現できる情報を有する．
 *
 */
public abstract class ModelInfoEntry {

	static final Class STRING_CLASS = String.class;
	/**
	 * 属性フィールド解析用コンテナ フィールド解析の結果はキャッシュ
	 */
	protected static final HashedObjectContainer<Class, Field[]> attrFieldsContainer = new HashedObjectContainer<Class, Field[]>() {
		@Override
		protected Field[] make(Class key) {
			ArrayList<Field> list = new ArrayList<Field>();
			// Collects the fields annotated with AttributeField. A field that is not a public
			// static final String is logged as fatal but is still kept in the returned array.
			ReflectUtil.extractAnnotationMemberFields(key,
					AttributeField.class, list);
			for (Field field : list) {
				int modifier = field.getModifiers();
				if (!(STRING_CLASS.equals(field.getType())
						&& Modifier.isPublic(modifier)
						&& Modifier.isStatic(modifier) && Modifier
						.isFinal(modifier))) {
					CommonLogGW.fatal(ResourceContext.getBundledMessage(
							"invalid.model.interface", field.toString()));
				}
			}

			return list.toArray(new Field[list.size()]);
		}
	};

	/*----------------------
	 * Static Member
	 ---------------------*/
	/**
	 * ハンドラインスタンスコンテナ ハンドラの生成は実装クラスが存在する場合のみ生成される<br />
	 * ハンドラIF名はModel名称 + Handlerであること
	 */
	protected static final ServiceContextContainer<ModelHandler> modelHandlerContainer = new ServiceContextContainer<ModelHandler>() {
		@Override
		protected final String convertTargetName(final String base) {
			// For a base name X the container looks for XHandler, e.g. "Shape" becomes
			// "ShapeHandler".
			return base.concat("Handler");
		}

		@Override
		protected final Class<ModelHandler> getTypeClass() {
			return ModelHandler.class;
		}
	};

	public static final ModelHandler lookupModelHandler(
			Class modeldefinitionClass) {
		return modelHandlerContainer.getInstance(modeldefinitionClass);
	}

	/**
	 * アクティベーションイベント通知
	 *
	 * @param model
	 */
	public abstract void activate(AttributeModel model);

	/**
	 * デアクティベーションイベント通知
	 *
	 * @param model
	 */
	public abstract void deactivate(AttributeModel model);

	/**
	 * モデル破棄イベントの通知
	 *
	 * @param model
	 */
	public abstract void modelDestroy(AttributeModel model);

	/**
	 * モデル生成イベントの通知
	 *
	 * @param model
	 */
	public abstract void modelCreate(AttributeModel model);

	/**
	 * モデルバリデーションイベント通知
	 *
	 * @param model
	 * @throws Throwable
	 */
	public abstract void modelValdate(AttributeModel model) throws Throwable;

	/**
	 * Attribute属性の遅延読み込みイベント情報通知
	 *
	 * @param model
	 */
	public abstract void modelInspect(AttributeModel model);

	/**
	 * 属性間の関連性を自動更新する場合の関連属性の自動更新のためのイベントを通知
	 *
	 * @param model
	 */
	public abstract void syncAttributeRelation(AttributeModel model);

	/**
	 * デフォルトの属性値を生成したい場合に指定<br />
	 * 返却値は属性値として存在有効な形で生成されていること
	 *
	 * @param model
	 *            デフォルト値取得要求を監視しようとするモデル
	 * @param key
	 *            デフォルト値取得の対象の属性キー
	 * @return 生成したデフォルト値を返却
	 */
	public abstract Object getDefaultAttribute(AttributeModel model, String key);

	/**
	 * 属性値変更イベントの通知
	 *
	 * @param model
	 *            変更イベントを通知するモデルインスタンス
	 * @param key
	 *            変更イベントが通知された属性キー
	 * @param event
	 *            変更されたイベントのタイプ (追加or変更or削除)
	 * @param targetValue
	 *            変更対象属性値
	 * @param targetOption
	 *            option引数ではmap型の場合どのキーが変更されたかを知りたい
	 * @param addValue
	 *            追加要素
	 * @param addOption
	 *            option引数ではmap型の場合どのキーと値が変更されたかを知りたい
	 */
	public abstract void valueChanged(AttributeModel model, String key,
			int event, Object targetValue, Object targetOption,
			Object addValue, Object addOption);

	/**
	 * 指定されたフィールド名から，属性キーを取得
	 *
	 * @param fieldName
	 *            フィールド名
	 * @return 属性キー
	 */
	public abstract String getAttributeKey(String fieldName);

	/**
	 * モデルインターフェイスを取得
	 *
	 * @return モデルインターフェイス
	 */
	public abstract Class[] getInterfaces();

	/**
	 * 指定された属性キーに対応する属性のエントリ情報を取得
	 *
	 * @param attrKey
	 *            取得対象の属性のキー
	 * @return 属性に対応する属性のエントリ
	 */
	public abstract ModelAttrEntry getAttrEntry(String attrKey);

	/**
	 * 指定された属性がシリアライズ対象の属性であるかチェック
	 *
	 * @param attrKey
	 *            チェックする属性のキー
	 * @return シリアライズ対象の属性か
	 */
	public abstract boolean isSerializeKey(String attrKey);

	/**
	 * 指定された属性がモデルインスタンスの属性であるかチェック
	 *
	 * @param attrKey
	 *            チェックする属性のキー
	 * @return 属性キーか
	 */
	public abstract boolean isAttributeKey(String attrKey);

	/**
	 * モデルクラスの新しいインスタンスを生成
	 *
	 * @return 生成後インスタンス
	 * @throws Exception
	 */
	public abstract AttributeModel getInstance() throws Exception;

	/**
	 * 指定された属性値による更新の可否をチェックする
	 *
	 * @param target
	 *            モデルインスタンス
	 * @param key
	 *            属性キー <br />
	 *            ただし指定されたキーに一致する属性が存在していない場合は例外が返る
	 * @param attributeValue
	 *            属性値
	 * @return 指定されたキーのその他属性値の更新可否
	 */
	public abstract Object checkUpdate(AttributeModel target, String key,
			Object attributeValue);

	/**
	 * 指定されたモデル情報を説明文を表す文字列を生成する
	 *
	 * @param model
	 * @return 情報
	 */
	public abstract String toString(AttributeModel model);

	/**
	 * 属性情報を保持した配列形式を所得
	 *
	 * @return 属性エントリの配列
	 */
	public abstract ModelAttrEntry[] getAttrs();

	/**
	 * 属性の数を返却
	 *
	 * @return 属性の数
	 */
	public abstract int getLength();

	/**
	 * フィールドと属性エントリの関連性マップ．生成したエントリはキャッシュされる
	 */
	protected static final HashedObjectContainer<Field, ModelAttrEntry> attrEntryContainer = new HashedObjectContainer<Field, ModelAttrEntry>() {
		// A failure to build the entry goes to ExceptionGW. If that returns, null is handed back
		// for this field.
		@Override
		protected ModelAttrEntry make(Field key) {
			try {
				return new ModelAttrEntryImpl(key);
			} catch (Throwable thw) {
				ExceptionGW.filterThrowable(ResourceContext.getBundledMessage(
						"model.attribute.create.error", key.toString()), thw);
			}

			return null;
		}
	};

}
