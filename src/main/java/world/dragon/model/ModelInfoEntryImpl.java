/*
 * Builds the metadata for one model class at construction. It collects every interface that the
 * class and its superclasses implement, finds a ModelHandler for each one where one exists, and
 * merges the annotated attribute fields of those interfaces into an array and a key-indexed map.
 * The lifecycle methods all route through invoke, which runs the handlers in one of two directions
 * chosen by the event constant. valueChanged and getDefaultAttribute walk the handlers directly.
 * Lookups by attribute key use the map, and lookups by field name scan the array.
 */
package world.dragon.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayMap;

/**
 * モデルインスタンスの構造情報を保持するオーダフラットな実装クラス
 *
 */
public final class ModelInfoEntryImpl extends ModelInfoEntry {
	private static final boolean INNER_DEBUG = false;
	private final Class<AttributeModel> clazz;
	private final ModelAttrEntry[] attrs;
	private final int length;
	/**
	 * Keyed by each entry's getFieldValue, which is the key that isAttributeKey, getAttrEntry and
	 * checkUpdate receive.
	 */
	private final ArrayMap<String, ModelAttrEntry> hash;
	private final Class[] interfaces;
	/**
	 * Holds handlers in the reverse of interface discovery order, since each handler found is
	 * inserted at index 0.
	 */
	private final ModelHandler[] handlers;

	@Override
	public final ModelAttrEntry[] getAttrs() {
		return attrs;
	}

	@Override
	public final int getLength() {
		return length;
	}

	ModelInfoEntryImpl(Class<AttributeModel> target) {
		clazz = target;
		ArrayList<Class> list = new ArrayList<Class>();
		// extractInterfaces lists the class's own interfaces and their superinterfaces before
		// those of the superclass, each only once.
		extractInterfaces(clazz, list);
		interfaces = list.toArray(new Class[list.size()]);
		int intLength = interfaces.length;
		/*
		 * ModelHandlerの生成 ContainerでLoadに失敗した場合は生成しない
		 */
		ArrayList<ModelHandler> handlerList = new ArrayList<ModelHandler>();
		for (int i = 0; i < intLength; i++) {
			Class infClass = interfaces[i];
			try {
				ModelHandler handler = modelHandlerContainer
						.getInstance(infClass);
				// A failed or empty lookup just leaves that interface without a handler.
				if (handler != null) handlerList.add(0, handler);
			} catch (Throwable thw) {
				// Handlerが取れないことは例外じゃない
			}
		}
		handlers = handlerList.toArray(new ModelHandler[handlerList.size()]);
		/*
		 * インターフェイスの解析 Attribute情報を持ったフィールドの配列を作成 同種のフィールドが存在する場合は登録しない
		 */
		ArrayList<ModelAttrEntry> entries = new ArrayList<ModelAttrEntry>();
		for (Class inf : interfaces) {
			Field[] fields = attrFieldsContainer.getInstance(inf);
			for (Field field : fields) {
				ModelAttrEntry entry = attrEntryContainer.getInstance(field);
				// Duplicate detection relies on ModelAttrEntry equality. A duplicate is logged and
				// reported through ExceptionGW, and if that call returns, it is not added a second
				// time.
				int index = entries.indexOf(entry);
				if (index < 0) {
					entries.add(entry);
				} else {
					ModelAttrEntry dummy = entries.get(index);
					CommonLogGW
							.debug(ResourceContext
									.getBundledMessage("found.duplicate.entry",
											target.getName(), entry
													.toString(), dummy
													.toString()));

					/*
					 * 同じインデックスのフィールドが重複して存在する
					 */
					ExceptionGW
							.filterMessage(
									65537,
									ResourceContext
											.getBundledMessage(
													"duplicate.index.field.found",
													target.getName(), entry
															.getIndex(), entries
															.get(index)
															.getIndex()));
				}
			}
		}
		length = entries.size();
		ModelAttrEntry[] attributes = entries.toArray(new ModelAttrEntry[length]);

		hash = ArrayMap.getInstance();
		for (int i = 0; i < length; ++i) {
			ModelAttrEntry attr = attributes[i];
			hash.put(attr.getFieldValue(), attr);
		}

		attrs = attributes;

	}

	/**
	 * The high byte of each EXECUTE constant picks the handler direction and the low byte the
	 * step. 0x0100 runs handlers from index 0 and 0x0200 from the last index. EXECUTE_INSPECT,
	 * EXECUTE_DEACTIVATE and EXECUTE_DESTROY carry 0x0100; the others carry 0x0200.
	 */
	public final static int DIRECTION_MASK = 0xff00;
	public final static int DIRECTION_BOTTOM_UP = 0x0100;
	public final static int DIRECTION_UP_BOTTOM = 0x0200;
	public final static int EXECUTE_CREATE = DIRECTION_UP_BOTTOM + 0x00;
	public final static int EXECUTE_VALIDATE = DIRECTION_UP_BOTTOM + 0x01;
	public final static int EXECUTE_SYNC_RELATION = DIRECTION_UP_BOTTOM + 0x02;
	public final static int EXECUTE_INSPECT = 0x0103;
	public final static int EXECUTE_ACTIVATE = DIRECTION_UP_BOTTOM + 0x04;
	public final static int EXECUTE_DEACTIVATE = 0x0105;
	public final static int EXECUTE_DESTROY = 0x0109;

	private final void invoke(AttributeModel model, int order) {
		ModelHandler[] array = handlers;
		int length = array.length;
		// For interfaces found as A, B, C, each with a handler, handlers is [C, B, A].
		// EXECUTE_CREATE (0x0200 & 0xff00 is not 0x0100) runs A, B, C, while EXECUTE_DESTROY
		// (0x0109 & 0xff00 is 0x0100) runs C, B, A.
		boolean bottomUp = (order & DIRECTION_MASK) == DIRECTION_BOTTOM_UP;

		for (int i = 0; i < length; ++i) {
			ModelHandler handler = bottomUp ? array[i] : array[length - i - 1];
			switch (order) {
			case EXECUTE_CREATE:
				handler.modelCreate(model);
				break;
			case EXECUTE_VALIDATE:
				// A validation failure from one handler is reported, and if the report returns,
				// the remaining handlers still run.
				try {
					handler.modelValdate(model);
				} catch (Throwable thw) {
					ExceptionGW.filterThrowable(131071,
							ResourceContext.getBundledMessage(
									"validate.model.error", model.toString(),
									handler.toString()), thw);
				}
				break;
			case EXECUTE_SYNC_RELATION:
				handler.syncAttributeRelation(model);
				break;
			case EXECUTE_INSPECT:
				handler.modelInspect(model);
				break;
			case EXECUTE_ACTIVATE:
				handler.modelActivate(model);
				break;
			case EXECUTE_DEACTIVATE:
				handler.modelDeactivate(model);
				break;
			case EXECUTE_DESTROY:
				handler.modelDestroy(model);
				break;
			default:
			}
		}
	}

	@Override
	public final void modelCreate(AttributeModel model) {
		invoke(model, EXECUTE_CREATE);
	}

	@Override
	public final void modelDestroy(AttributeModel model) {
		/*
		 * 固定属性以外の属性をnull化
		 */
		List<ModelAttrEntry> attrs = hash.getValueList();
		int length = attrs.size( );
		for (int i = 0; i < length; ++i) {
			ModelAttrEntry entry = attrs.get(i);
			if (model.isFixedAttribute(entry.getFieldValue( ))) continue;
			// FIXME
			// 判断基準が分散する
			if (entry.getAnnotation().serialize( )
					|| !entry.getAnnotation().shared( )) {
				model.setAttribute(entry.getFieldValue( ), null);
			}
		}
		

		invoke(model, EXECUTE_DESTROY);
	}

	@Override
	public final void modelValdate(AttributeModel model) throws Throwable {
		invoke(model, EXECUTE_VALIDATE);
	}

	@Override
	public final void syncAttributeRelation(AttributeModel model) {
		invoke(model, EXECUTE_SYNC_RELATION);
	}

	@Override
	public final void modelInspect(AttributeModel model) {
		invoke(model, EXECUTE_INSPECT);
	}

	@Override
	public final void activate(AttributeModel model) {
		invoke(model, EXECUTE_ACTIVATE);
	}

	@Override
	public final void deactivate(AttributeModel model) {
		invoke(model, EXECUTE_DEACTIVATE);
	}

	@Override
	public final void valueChanged(AttributeModel model, String key, int event,
			Object targetValue, Object targetOption, Object addValue,
			Object addOption) {
		ModelHandler[] array = handlers;
		int length = array.length;
		// Unlike invoke, change events always start at index 0, the handler found last.
		for (int i = 0; i < length; ++i) {
			array[i].valueChanged(model, key, event, targetValue, targetOption,
					addValue, addOption);
		}
	}

	@Override
	public final Object getDefaultAttribute(AttributeModel model, String key) {
		ModelHandler[] array = handlers;
		int length = array.length;
		for (int i = 0; i < length; i++) {
			Object obj = array[i].getDefaultAttribute(model, key);
			// The first handler in array order that gives a non-null value wins; null means no
			// handler has a default.
			if (obj != null) return obj;
		}

		return null;
	}

	@Override
	public final String getAttributeKey(String fieldName) {
		ModelAttrEntry[] array = attrs;
		int length = array.length;
		for (int i = 0; i < length; ++i) {
			ModelAttrEntry entry = array[i];
			// Scans linearly by Java field name and returns the attribute key, or null when no
			// field matches.
			if (entry.getFieldName( ).equals(fieldName)) {
				return entry.getFieldValue( );
			}
		}

		return null;
	}

	@Override
	public final Class[] getInterfaces() {
		return interfaces;
	}

	@Override
	public final ModelAttrEntry getAttrEntry(String key) {
		ModelAttrEntry attr = hash.get(key);
		if (attr == null) {
			// An unknown key is reported through ExceptionGW, and if that call returns, the caller
			// gets null.
			ExceptionGW.filterMessage(131071,
					ResourceContext.getBundledMessage("outof.attribute.entry.key", clazz.getName(), key));
			return null;
		}

		return attr;
	}

	/**
	 * 指定された属性がシリアライズ対象の属性であるかチェック
	 *
	 * @param key
	 *            チェックする属性のキー
	 * @return シリアライズ対象の属性か
	 */
	@Override
	public final boolean isSerializeKey(String key) {
		// Checks membership first, so getAttrEntry is never reached with an unknown key here.
		if (isAttributeKey(key)) return getAttrEntry(key).getAnnotation( )
				.serialize( );

		return false;
	}

	@Override
	public final boolean isAttributeKey(String key) {
		return hash.containsKey(key);
	}

	@Override
	public final AttributeModel getInstance( ) throws Exception {
		// Plain reflective construction: no initializer, create hook or validation runs.
		AttributeModel model = clazz.newInstance( );

		return model;
	}

	@Override
	public final Object checkUpdate(AttributeModel target, String key,
			Object attributeValue) {
		ModelAttrEntry attr = hash.get(key);
		if (attr == null) {
			// Unlike getAttrEntry, an unknown key always throws here.
			throw new RuntimeException(ResourceContext.getBundledMessage(
					"cannot.update.unknown.attribute.field", clazz.getName( ), key));
		}

		return attr.isUpdatableValue(target, attributeValue);
	}

	@Override
	public final String toString(AttributeModel model) {
		StringBuffer buffer = null;
		try {
			// The buffer comes from ResourceContext and is handed back in finally, even when
			// building the text fails. Only entries whose annotation has descript set appear, one
			// desc:value per line, with NULL for missing values.
			buffer = ResourceContext.getAppendable( );
			ModelAttrEntry[] array = attrs;
			int length = array.length;
			for (int i = 0; i < length; ++i) {
				ModelAttrEntry entry = array[i];
				if (entry.getAnnotation( ).descript( )) {
					Object obj = model.getAttribute(entry.getFieldValue( ));
					buffer.append(entry.getDesc( ));
					buffer.append( ':' );
					buffer.append( ( (obj == null) ? "NULL" : obj.toString( )));
					buffer.append(Constant.NEW_LINE_CHARS);
				}
			}
			return buffer.toString( );
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * クラスとそのスーパークラスが実装するインターフェイスの抽出
	 *
	 * @param clazz
	 * @param list
	 */
	static final void extractInterfaces(final Class clazz, ArrayList<Class> list) {
		Class[] inter = clazz.getInterfaces( );
		extract(inter, list);
		Class superClass = clazz.getSuperclass( );
		if (superClass != null) {
			extractInterfaces(superClass, list);
		}
	}

	static final void extract(Class[] interfaces, List<Class> list) {
		int length = interfaces.length;
		for (int i = 0; i < length; ++i) {
			Class elm = interfaces[i];
			// The contains check keeps an interface only once when it can be reached along several
			// paths. The recursion adds superinterfaces depth first, right after their
			// subinterface.
			if (!list.contains(elm)) {
				list.add(elm);
				extract(elm, list);
			}
		}
	}

	static final void extract(Class inter, List<Class> list) {
		Class[] interfaces = inter.getInterfaces( );
		int length = interfaces.length;
		for (int i = 0; i < length; ++i) {
			Class elm = interfaces[i];
			if (!list.contains(elm)) {
				list.add(elm);
				extract(elm, list);
			}
		}
	}
}
