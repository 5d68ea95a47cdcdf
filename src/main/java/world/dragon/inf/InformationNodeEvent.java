/*
 * Describes changes to an InformationNode tree as broadcast events of three kinds. An attribute
 * change carries the key, old value and new value; a child added or removed carries the child; a
 * rearrangement carries no data. Events are made through the static factory methods, and
 * subclasses of the nested Listener receive them.
 */
package world.dragon.inf;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventListenerAdapter;
import world.dragon.util.ClassConstantsMap;

/**
 * <pre>
 *  程式:	InformationNodeEvent.java
 *  描述: 結構資料事件包裝.
 * </pre>
 */
public final class InformationNodeEvent extends BroadcastEvent {

	private static final long serialVersionUID = 4368678736556281454L;
	/**
	 * 屬性資料變更事件.
	 */
	public static final int TYPE_ATTR_CHANGE = 1;

	public static final int TYPE_CHILDREN_ADD = 2;

	public static final int TYPE_CHILDREN_REMOVE = 3;

	public static final int TYPE_CHILDREN_REARRANGE = 4;

	public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(InformationNodeEvent.class,
			"TYPE_");

	/**
	 * 屬性資訊變更索引.
	 */
	public static final String KEY_ATTR_KEY = "KEY_ATTR_KEY";

	/**
	 * 舊屬性值.
	 */
	public static final String KEY_ATTR_OLD_VALUE = "KEY_ATTR_OLD_VALUE";

	/**
	 * 新屬性值.
	 */
	public static final String KEY_ATTR_NEW_VALUE = "KEY_ATTR_NEW_VALUE";

	/**
	 * 子節點索引.
	 */
	public static final String KEY_CHILD_NODE = "KEY_CHILD_NODE";

	/**
	 * 取得事件名稱.
	 * 
	 * @param caseValue
	 * @return
	 */
	public final static String getEventName(int caseValue) {
		return InformationNodeEvent.CONSTANT_MAP.getConstantName(caseValue);
	}

	/**
	 * 建立屬性資料變更事件.
	 * 
	 * @param key
	 * @param oldValue
	 * @param newValue
	 * @return
	 */
	public final static InformationNodeEvent createAttrChangeEvent(String key, Object oldValue,
			Object newValue) {
		InformationNodeEvent event = new InformationNodeEvent(TYPE_ATTR_CHANGE);

		event.setAttribute(KEY_ATTR_KEY, key);
		event.setAttribute(KEY_ATTR_OLD_VALUE, oldValue);
		event.setAttribute(KEY_ATTR_NEW_VALUE, newValue);

		return event;
	}

	/**
	 * 建立子節點新增或移除事件.
	 * 
	 * @param add
	 */
	public final static InformationNodeEvent createChildChangeEvent(boolean add, InformationNode child) {

		// The add flag alone picks the type: true gives TYPE_CHILDREN_ADD and false gives
		// TYPE_CHILDREN_REMOVE.
		InformationNodeEvent event = new InformationNodeEvent(add ? TYPE_CHILDREN_ADD
				: TYPE_CHILDREN_REMOVE);

		event.setAttribute(KEY_CHILD_NODE, child);

		return event;
	}

	/**
	 * 建立子節點重新排列事件.
	 */
	public final static InformationNodeEvent createChildChangeEvent() {

		// Carries no child or position, so a listener must read the parent's children again to
		// learn the new order.
		InformationNodeEvent event = new InformationNodeEvent(TYPE_CHILDREN_REARRANGE);

		return event;
	}

	public String getEventName() {
		// Looks up this event's type through the static getEventName and CONSTANT_MAP, which is
		// built from this class with the TYPE_ prefix.
		return this.getEventName(getType());
	}

	public InformationNodeEvent() {
		super();
	}

	private InformationNodeEvent(int type) {
		super(type);
	}

	/**
	 * 結構資料事件監聽器.
	 */
	public static abstract class Listener extends BroadcastEventListenerAdapter<InformationNodeEvent> {

		protected Listener() {
			this(false);
		}

		/**
		 * The auto flag is passed unchanged to BroadcastEventListenerAdapter, and the no-argument
		 * form passes false.
		 */
		protected Listener(boolean auto) {
			super(InformationNodeEvent.class, auto);
		}
	}
}
