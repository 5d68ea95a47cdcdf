package world.dragon.event;

import world.dragon.util.ClassConstantsMap;

/**
 * <pre>
 *  程式: ValueChangeEvent.java
 *  描述: 數值資料變更事件.
 * </pre>
 */
public final class ValueChangeEvent extends BroadcastEvent {

	private static final long serialVersionUID = -4615885133421292449L;
	private static final Class clazz = ValueChangeEvent.class;

	/**
	 * 屬性變更事件.
	 */
	public static final int TYPE_ATTR_CHANGE = 1;

	/**
	 * 屬性新增事件.
	 */
	public static final int TYPE_ATTR_ADD = 2;

	/**
	 * 屬性移除事件.
	 */
	public static final int TYPE_ATTR_REMOVE = 3;

	/**
	 * 屬性順序調動事件.
	 */
	public static final int TYPE_ATTR_REORG = 4;

	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(ValueChangeEvent.class,
			"TYPE_");

	/**
	 * Unlike the other events, the payload is held in final fields rather than the attribute map,
	 * so it cannot change after construction.
	 */
	final String name;
	final Object target;
	final Object value;

	/**
	 * 取得事件名稱.
	 * 
	 * @param caseValue
	 * @return
	 */
	public final static String getEventName(int caseValue) {
		return ValueChangeEvent.CONSTANT_MAP.getConstantName(caseValue);
	}

	/**
	 * 取得事件名稱.
	 * 
	 * @return
	 */
	public String getEventName() {
		// getEventName(int) is static, so this resolves through CONSTANT_MAP with the TYPE_
		// values.
		return this.getEventName(this.getType());
	}

	/**
	 * 建構事件包裝.
	 * 
	 * @param type 事件型態
	 * @param name 控制組件名稱
	 * @param target 變更對象
	 * @param value 需要修改的值
	 */
	public ValueChangeEvent(int type, String name, Object target, Object value) {
		// Nothing is checked here; name, target and value may all be null.
		super(type);
		this.name = name;
		this.target = target;
		this.value = value;
	}

	/**
	 * 取得名稱.
	 * 
	 * @return
	 */
	public final String getName() {
		return name;
	}

	/**
	 * 取得變更對象.
	 * 
	 * @return
	 */
	public final Object getTarget() {
		return target;
	}
	/**
	 * 取得變更值.
	 * 
	 * @return
	 */
	public final Object getValue() {
		return value;
	}

	/**
	 * 取得事件類別.
	 * 
	 * @return
	 */
	protected Class<? extends BroadcastEvent> getEventClassType() {
		// Returns the clazz constant, which is the same object as ValueChangeEvent.class.
		return ValueChangeEvent.clazz;
	}

	/**
	 * 變更事件監聽器.
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<ValueChangeEvent> {

		protected Listener() {
			this(false);
		}

		protected Listener(boolean auto) {
			super(ValueChangeEvent.class, auto);
		}
	}
}
