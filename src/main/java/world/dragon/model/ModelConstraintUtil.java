/*
 * Provides static helpers over AttributeModel instances for cloning, structural comparison and XML
 * store and load. getClone builds a fresh instance and fills it from a copy of the source's value
 * map. storeModelToXML can first round-trip the model through an in-memory buffer and
 * loadModelFromXMLStream, then check the result with isEqual before writing. isEqual takes
 * attribute metadata from ModelContext and picks a comparison from each attribute's declared type.
 * Its fallback is compareObject, which recurses through compareMap, compareList and isEqual for
 * nested values.
 */
package world.dragon.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import world.dragon.common.digest.DigestUtil;
import world.dragon.common.digest.xml.XMLSerializer;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayMap;
import world.dragon.util.NumberUtil;
import world.dragon.util.StringUtils;

/**
 * モデルのisEqual,clone等の拡張機能，テストケースで使用する読み込み、書き出し機能のユーティリティクラス
 *
 */
public final class ModelConstraintUtil {
	public static final Class MODEL_CLASS = world.dragon.model.AttributeModel.class;

	/**
	 * モデルインスタンスのフィナライズ処理<br />
	 * 実態は{@link AttributeModel#destroy()}を実行するのみ
	 *
	 * @param model
	 */
	public static final void finalize(final AttributeModel model) {
		// This is a static overload taking a model, not the Object finalizer hook; a null model is
		// simply ignored.
		if (model == null) return;
		model.destroy();
	}

	/**
	 * 指定された {@link AttributeModel}インスタンスのクローンインスタンスを生成する<br />
	 * dummy引数はクローンインスタンスのモード設定に有効．trueの場合，軽量なモデルインスタンスが生成されるとともに，
	 * 変更通知の対象外になる
	 *
	 * @param <T>
	 * @param src
	 *            クローン元の{@link AttributeModel}インスタンス
	 * @param dummy
	 *            クローンのモード設定 ( true or false )
	 * @return 生成したクローンインスタンス
	 */
	public static final <T extends AttributeModel> T getClone(T src,
			boolean dummy) {
		T dest = null;

		try {
			// The runtime class needs an accessible no-argument constructor. On failure the error
			// goes to ExceptionGW and, if that call returns, the caller receives null.
			dest = (T) src.getClass().newInstance();
		} catch (Throwable thw) {
			ExceptionGW.filterMessage(65537,
					ResourceContext.getBundledMessage(
							"model.instanciate.eror", src.getClass().getName()));
			return null;
		}

		// The mode is set before the initializer methods and the value sync run, so both see the
		// instance already marked as a dummy or full model.
		dest.setDummyModel(dummy);
		DigestUtil.executeInitializeMethods(dest);
		// Works on a copy of the source's value map, so replacing List and Map entries below
		// leaves the source's own map unchanged.
		Map<String, Object> values = new HashMap<String, Object>(src.getValueMap());
		try {
			// the clone holds its own List/Map values, a full clone its own children too
			for (Map.Entry<String, Object> entry : values.entrySet()) {
				Object value = entry.getValue();
				// For example, a list attribute [a, b] becomes a new ArrayList holding the same a
				// and b when dummy is true, and a DigestUtil.clone result otherwise. Values that
				// are neither List nor Map pass over as the same references.
				if (value instanceof List || value instanceof Map)
					entry.setValue(!dummy ? DigestUtil.clone(value)
							: value instanceof List ? new ArrayList((List) value) : new ArrayMap((Map) value));
			}
		} catch (Exception e) {
			// A failure while copying is reported, and if the report returns, the clone is still
			// filled from whatever the map holds at that point.
			ExceptionGW.filterThrowable(65537, src.toString(), e);
		}
		dest.syncFromMap(values);
		// Validation runs only after all values have been synced into the new instance.
		DigestUtil.executeValidationMethods(dest);

		return dest;
	}

	/**
	 * モデルインスタンスをＸＭＬフォーマットで出力領域に出力<br />
	 * validationパラメータがtrueの場合，生成したXMLをロードした結果と元のモデルのから，出力したXMLの整合性を可逆性を保証
	 *
	 * @param model
	 *            モデル
	 * @param out
	 *            出力結果を格納するためのストリーム
	 * @param validation
	 *            可逆性確認の有無
	 * @throws Exception
	 */
	public static final void storeModelToXML(final AttributeModel model,
			OutputStream out, boolean validation) throws Exception {
		// With validation on, the model is serialized twice: once into a memory buffer that is
		// read back and compared, and once more into out.
		if (validation) {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			XMLSerializer.getSerializer().serialize(model, buffer, "model");
			byte[] result = buffer.toByteArray();
			ByteArrayInputStream in = new ByteArrayInputStream(result);

			AttributeModel copy = loadModelFromXMLStream(in);

			// A mismatch is passed to ExceptionGW; if that call returns, the XML is still written
			// below.
			if (!isEqual(model, copy)) {
				ExceptionGW
						.filterMessage(
								327679,
								ResourceContext
										.getBundledMessage(
												"store.model.validate.fail.different",
												model.toString(), copy
														.toString()));
			}
		}

		XMLSerializer.getSerializer().serialize(model, out, "model");
	}

	/**
	 * ＸＭＬフォーマットで保存されている指定された領域をモデルインスタンスとして読み出す<br />
	 * モデルとして読み込んだ結果はタイプ情報のみであり，モデルインスタンスの状態を構築する処理はなされない
	 *
	 * @param in
	 *            入力ストリーム
	 * @return 読み込んだモデルインスタンス
	 */
	public static final AttributeModel loadModelFromXMLStream(
			InputStream in) {
		// No DigestUtil initializer or validation call is made on the loaded model here, unlike in
		// getClone.
		return XMLSerializerDelegator.loadFromStream(in,
				AttributeModel.class);
	}

	/**
	 * Treats null, an empty Collection and an empty Map alike, so isEqual counts an empty list on
	 * one side and a missing value on the other as a match.
	 */
	static final boolean isNullAttributeValue(Object attribute) {
		if (attribute == null) return true;
		if (attribute instanceof Collection) {
			return ((Collection) attribute).size() == 0;
		}

		if (attribute instanceof Map) {
			return ((Map) attribute).size() == 0;
		}

		return false;
	}

	/**
	 * 指定された２つの {@link AttributeModel}インスタンスの値の一貫性をチェック<br />
	 * シリアライズ対象外のプロパティは対象外<br />
	 * 本メソッドは、XMLのロード／ストアの一貫性(可逆性)を保証するために利用
	 *
	 * @param origin
	 *            比較対象のモデル１
	 * @param clone
	 *            比較対象のモデル２
	 * @return 比較結果
	 */
	public static final boolean isEqual(AttributeModel origin,
			AttributeModel clone) {
		// Metadata comes from the second model's class, and only keys present in the first model's
		// map are visited. value1 is read from the second model and value2 from the first.
		ModelInfoEntry infoEntry = ModelContext.getContext().getInstance(
				clone.getClass());

		Map<String, Object> fromMap = origin.getValueMap();
		Map<String, Object> toMap = clone.getValueMap();
		for (Map.Entry<String, Object> entry : fromMap.entrySet()) {
			String key = entry.getKey();
			// 除外条件
			if (key.equals("model-id")) continue;
			// Skips the id key, keys that are not declared attributes of that class, and
			// attributes whose annotation turns off serialization, so only what an XML round trip
			// carries is compared.
			if (!infoEntry.isAttributeKey(key)) continue;
			// シリアライズ対象外の属性の排除
			ModelAttrEntry attrEntry = infoEntry.getAttrEntry(key);
			if (!attrEntry.getAnnotation().serialize()) continue;

			Object value1 = toMap.get(key);
			Object value2 = entry.getValue();

			// コレクション系のnull,empty判断をチェック
			if (isNullAttributeValue(value1)) {
				if (isNullAttributeValue(value2)) {
					continue;
				}
				return false;
			} else if (isNullAttributeValue(value2)) {
				// 片方のみnullまたはemptyの場合は不一致
				return false;
			}

			/*
			 * 属性のデータ型に応じて型変換して比較
			 */
			boolean compare = false;
			// The annotation's type code picks the conversion. The integer case compares the
			// longValue of both converted numbers, and the real case compares their doubleValue
			// with ==, so a NaN result never matches.
			switch (attrEntry.getAnnotation().type()) {
			case 1: {
				Number nm1 = NumberUtil.convertInteger(value1);
				Number nm2 = NumberUtil.convertInteger(value2);
				compare = nm1.longValue() == nm2.longValue();
				break;
			}
			case 3: {
				// Nested models are compared recursively with the same rules.
				compare = isEqual((AttributeModel) value1,
						(AttributeModel) value2);
				break;
			}
			case 4: {
				compare = compareList((List) value1, (List) value2);
				break;
			}
			case 5: {
				compare = compareMap((Map) value1, (Map) value2);
				break;
			}
			case 7: {
				compare = StringUtils.compareIgnoreNewLine(value1 == null ? null
						: value1.toString(), value2 == null ? null : value2
						.toString());
				break;
			}
			case 8: {
				Number nm1 = NumberUtil.convertReal(value1);
				Number nm2 = NumberUtil.convertReal(value2);
				compare = nm1.doubleValue() == nm2.doubleValue();
				break;
			}
			default: {
				compare = compareObject(value1, value2);
			}
			}

			if (compare) {
				continue;
			} else {
				// The first differing attribute is logged with both values and ends the check;
				// later attributes are not examined.
				CommonLogGW.error(ResourceContext.getBundledMessage(
						"compare.object.different", String.valueOf(value1),
						String.valueOf(value2)));
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks run in a fixed order: Map, List, AttributeModel, String, then equals, then element by
	 * element for arrays of one class. For example, two int[]{1, 2} arrays fail equals, share a
	 * class and have length 2. Their boxed elements then match one by one, so the result is true.
	 */
	static final boolean compareObject(Object from, Object to) {
		if (from == null) {
			return (to == null);
		} else {

			if (from instanceof Map) {
				if (!(to instanceof Map)) {
					return false;
				}
				boolean tmp = compareMap((Map) from, (Map) to);
				if (!tmp) {
					return false;
				}
				return true;
			}

			if (from instanceof List) {
				if (!(to instanceof List)) {
					return false;
				}
				boolean tmp = compareList((List) from, (List) to);
				if (!tmp) {
					return false;
				}
				return true;
			}

			if (from instanceof AttributeModel
					&& to instanceof AttributeModel) {
				boolean tmp = isEqual((AttributeModel) from, (AttributeModel) to);
				if (!tmp) {
					return false;
				}
				return true;
			}

			if (from instanceof String && to instanceof String) {
				return StringUtils.compareIgnoreNewLine(from.toString(), to
						.toString());
			}

			// 単純比較
			if (from.equals(to)) return true;

			// クラスが異なる場合は不一致
			Class<?> clazz1 = from.getClass();
			Class<?> clazz2 = to.getClass();
			if (clazz1 != clazz2) return false;

			// Distinct non-array objects of the same class that are not equal count as different.
			if (!clazz1.isArray()) return false;

			int length1 = Array.getLength(from);
			int length2 = Array.getLength(to);
			if (length1 != length2) return false;

			for (int i = 0; i < length1; ++i) {
				Object sub1 = Array.get(from, i);
				Object sub2 = Array.get(to, i);
				if (!compareObject(sub1, sub2)) return false;
			}
			return true;
		}
	}

	/**
	 * Only keys of mapFrom are visited. A key missing from mapTo gives null there, which matches
	 * only a null value, and keys found only in mapTo are not checked.
	 */
	static final boolean compareMap(Map<Object, Object> mapFrom,
			Map<Object, Object> mapTo) {

		for (Map.Entry<Object, Object> entry : mapFrom.entrySet()) {
			Object toValue = mapTo.get(entry.getKey());
			Object compareValue = entry.getValue();
			/*
			 * Map対比較対象のオブジェクトを共通用メソッドで再帰呼び出し
			 */
			if (!compareObject(toValue, compareValue)) {
				return false;
			}

		}

		return true;
	}

	/**
	 * The lists must have the same size and match position by position, so [a, b] and [b, a]
	 * differ.
	 */
	static final boolean compareList(List<Object> listFrom,
			List<Object> listTo) {
		int lengthFrom = listFrom.size();
		int lengthTo = listTo.size();
		if (lengthFrom != lengthTo) return false;

		for (int i = 0; i < lengthFrom; ++i) {
			Object from = listFrom.get(i);
			Object to = listTo.get(i);
			/*
			 *	List対比較対象のオブジェクトを共通用メソッドで再帰呼び出し
			 */
			if (!compareObject(from, to)) return false;
		}

		return true;
	}

	public static final void copyAttribute(String key, AttributeModel srcModel,
			AttributeModel destModel) {
		// Goes through the models' getAttribute and setAttribute rather than their value maps, so
		// the value reaches destModel through its normal attribute setter.
		destModel.setAttribute(key, srcModel.getAttribute(key));
	}

}
