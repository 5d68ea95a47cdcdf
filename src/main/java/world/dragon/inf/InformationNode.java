/*
 * Models one node of a generic tree whose state lives in AttrBaseModel attributes: id, name, an
 * environment map and the child list stored under CHILDREN. Each node keeps a typed link to its
 * parent. addChild, removeChild, clearChild and moveChildren edit the child list under its
 * monitor, set modify and call fireChildrenChanged. getChildren turns the list into a cached,
 * optionally sorted array that is rebuilt only after modify is set. Attribute changes set the
 * dirty flag until commit, and child and attribute changes are sent as InformationNodeEvent
 * through a lazily created CommonEventManager, but only when a listener is present.
 */
package world.dragon.inf;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import world.dragon.event.CommonEventManager;
import world.dragon.service.bpel.param.ParamConstants;
import world.dragon.util.ArrayMap;
import world.dragon.util.AttrBaseModel;
import world.dragon.util.ISelector;
import world.dragon.util.SequenceMap;
import world.dragon.util.StringUtils;
import world.dragon.util.TypeConvertUtil;

/**
 * <pre>
 *  程式:	InformationNode.java
 *  描述: 一般功能結構節點.
 * </pre>
 */
public abstract class InformationNode<P extends InformationNode, C extends InformationNode> extends
		AttrBaseModel {

	private static final long serialVersionUID = 3769518455255258219L;
	/**
	 * 葉子樓結點.
	 */
	public static final int TYPE_LEAF_NODE = 1;

	/**
	 * 複合結構結點.
	 */
	public static final int TYPE_COMPLEX_NODE = 2;

	/**
	 * 物件識別名稱.
	 */
	public static final String ID = "ID";

	/**
	 * 物件名稱.
	 */
	public static final String NAME = "NAME";

	/**
	 * 執行環境屬性索引鍵值.
	 */
	public static final String ENVIRONMENT = "ENVIRONMENT";

	/**
	 * 子內容清單索引鍵值.
	 */
	public static final String CHILDREN = "CHILDREN";

	/**
	 * 子內容排序器索引.
	 */
	public static final String CHILDREN_SORTER = "CHILDREN_SORTER";

	/**
	 * 事件管理器.
	 */
	private transient CommonEventManager eventManager = null;

	/**
	 * 物件異動狀態.
	 */
	private transient boolean dirty = false;

	/**
	 * 子節點快取陣列.
	 */
	transient C[] array = null;

	/**
	 * 集合修正狀態.
	 */
	transient boolean modify = false;

	/**
	 * 序列化資料同步狀態.
	 */
	transient boolean sync = true;

	/**
	 * 所屬父節點.
	 */
	private P parent;

	/**
	 * 取得子節點的類型.
	 * 
	 * @return
	 */
	protected abstract Class<C> getChildrenType();

	protected InformationNode() {
		super();
	}

	/**
	 * 建構物件.
	 */
	protected InformationNode(P parent, String id, String name) {
		// A null id or name is skipped, so the attribute stays unset. The parent link is set here,
		// but the node is not added to the parent's list; bindParent does that.
		this();
		this.setParent(parent);
		if (id != null) {
			setStringAttr(ID, id);
		}
		if (name != null) {
			setStringAttr(NAME, name);
		}
	}

	/**
	 * 以selector建構物件.
	 */
	protected InformationNode(P parent, ISelector selector) {
		// Uses the selector parameters NODE_ID and NODE_NAME as the id and name.
		this(parent, selector.getParameter("NODE_ID"), selector.getParameter("NODE_NAME"));
	}

	/**
	 * 取得預設屬性.
	 * 
	 * @param key
	 * @return
	 */
	public Object getDefaultAttribute(String key) {
		if (CHILDREN.equals(key)) {
			// A fresh empty ArrayList is the default for CHILDREN; other keys defer to the
			// superclass.
			return new ArrayList();
		} else {
			return super.getDefaultAttribute(key);
		}
	}

	/**
	 * 判斷序列化資料已同步更新.
	 * 
	 * @return
	 */
	public boolean isSync() {
		return this.sync;
	}

	/**
	 * 設定同步更新狀態.
	 * 
	 * @param sync 是否已更新
	 */
	public void setSync(boolean sync) {
		this.sync = sync;
	}

	/**
	 * 取得節點事件管理器.
	 * 
	 * @return
	 */
	public final CommonEventManager getEventManager() {
		if (this.eventManager == null) {
			this.eventManager = new CommonEventManager();
		}
		return this.eventManager;
	}

	/**
	 * 取得節點類型.
	 * 
	 * @return
	 */
	public int getNodeType() {
		// A node is a leaf exactly when its child list is empty, so a complex node becomes a leaf
		// again once its last child is removed.
		List children = (List) getTypedAttribute(CHILDREN, List.class);

		switch (children.size()) {
		case 0:
			return InformationNode.TYPE_LEAF_NODE;
		default:
			return InformationNode.TYPE_COMPLEX_NODE;
		}
	}

	/**
	 * 判斷不透過自動更新而異動.
	 * 
	 * @return
	 */
	public final boolean isDirty() {
		// checkDirty lets subclasses detect changes made without setters; once it reports true,
		// the flag stays set until commit.
		if (this.checkDirty()) {
			this.dirty = true;
		}
		return this.dirty;
	}

	/**
	 * 有屬性異動事件時回呼.
	 */
	protected void fireAttributeChange(String key, Object oldValue, Object newValue) {
		// Any attribute change marks the node dirty, and a new CHILDREN_SORTER also sets modify so
		// that the next getChildren call re-sorts the cached array.
		this.dirty();
		if (CHILDREN_SORTER.equals(key)) {
			this.modify = true;
		}
		CommonEventManager manager = this.getEventManager();
		if (manager.isListenerPresent()) {
			manager.fire(InformationNodeEvent.createAttrChangeEvent(key, oldValue, newValue));
		}
	}

	/**
	 * 過濾屬性名稱.
	 * 
	 * @param name
	 * @return
	 */
	protected boolean isValidAttrName(String name) {
		return true;
	}

	/**
	 * 變動狀態檢查, 防止不經setter異動改變屬性內容.
	 * 
	 * @return
	 */
	protected boolean checkDirty() {
		return this.dirty;
	}

	/**
	 * 確認同步資料.
	 */
	public void commit() {
		// Clears dirty and marks the data as in sync; it does not touch modify or the cached
		// children.
		this.dirty = false;
		this.sync = true;
	}

	/**
	 * 設定資料更新旗標.
	 */
	protected final void dirty() {
		this.dirty = true;
	}

	/**
	 * 取得所屬父結構.
	 * 
	 * @return
	 */
	public final P getParent() {
		return this.parent;
	}

	/**
	 * 設定所屬父結構.
	 * 
	 * @param parent
	 */
	public final void setParent(P parent) {
		this.parent = parent;
	}

	/**
	 * 如需要將已製作完成的結構掛接到現有樹狀節點上, 此函式代替 addChild 函式.
	 */
	public final void bindParent() {
		this.bindParent(true);
	}

	/**
	 * Adds this node to its parent's list, passing check as addChild's duplicate check; throws
	 * when no parent is set.
	 */
	public final void bindParent(boolean check) {
		if (this.parent == null) {
			throw new RuntimeException("cannot bind null parent");
		}
		// 附加.
		parent.addChild(this, check);
	}

	/**
	 * 將目前的節點自父節點剔除.
	 */
	public final void unbindParent() {
		if (this.parent == null) {
			throw new RuntimeException("cannot unbind null parent");
		}
		this.parent.removeChild(this);
	}

	/**
	 * 取得字串屬性.
	 * 
	 * @param key
	 * @return
	 */
	public final String getStringAttr(String key) {
		return this.getStringAttr(key, null);
	}

	public final String getStringAttr(String key, String defaultValue) {
		// The default goes through getAttribute and the result is passed to StringUtils.trim, so
		// the default is trimmed the same way as a stored value.
		return StringUtils.trim(this.getAttribute(key, defaultValue));
	}

	/**
	 * 取得整數型態屬性.
	 * 
	 * @param key
	 * @return
	 */
	public final int getIntegerAttr(String key) {
		return this.getIntegerAttr(key, -1);
	}

	public final int getIntegerAttr(String key, int defaultValue) {
		// Null gives the default, and a Number is truncated by intValue, so 3.9 becomes 3.
		// Anything else is parsed from its trimmed text, and any failure returns the default,
		// which is -1 in the one-argument form.
		Object obj = this.getAttribute(key);
		if (obj == null) {
			return defaultValue;
		} else if (obj instanceof Number) {
			return ((Number) obj).intValue();
		}

		try {
			return Integer.parseInt(StringUtils.trim(obj));
		} catch (Throwable thw) {
		}
		return defaultValue;
	}

	/**
	 * 設定物件屬性值.
	 * 
	 * @param key
	 * @param value
	 */
	public final void setObjectAttr(String key, Object value) {
		this.setAttribute(key, value);
	}

	/**
	 * 設定字串型態屬性值.
	 * 
	 * @param key
	 * @param value
	 */
	public final void setStringAttr(String key, String value) {
		this.setStringAttr(key, value, -1);
	}

	public final void setStringAttr(String key, String value, int limit) {
		value = StringUtils.trim(value);
		// Only a positive limit is applied, through ParamConstants.checkLength; the one-argument
		// form passes -1 and stores the trimmed value without a length check.
		if (limit > 0) {
			value = ParamConstants.checkLength(value, limit);
		}
		this.setAttribute(key, value);
	}

	/**
	 * 取得物件識別值.
	 * 
	 * @return
	 */
	public final String getId() {
		return this.getStringAttr(ID);
	}

	/**
	 * 設定物件識別值.
	 * 
	 * @param arg
	 */
	public final void setId(String arg) {
		this.setStringAttr(ID, arg);
	}

	/**
	 * 取得物件名稱
	 * 
	 * @return
	 */
	public String getName() {
		return this.getStringAttr(NAME);
	}

	/**
	 * 設定物件名稱.
	 * 
	 * @param arg
	 */
	public final void setName(String arg) {
		this.setStringAttr(NAME, arg);
	}

	/**
	 * 取得執行環境屬性.
	 * 
	 * @return
	 */
	private final synchronized ArrayMap<String, String> getEnvMap() {
		// Synchronized so that two first calls on this node cannot each create and store their own
		// map; the map is created on first use and kept under ENVIRONMENT.
		ArrayMap<String, String> attributes = (ArrayMap<String, String>) this.getAttribute(ENVIRONMENT);
		if (attributes == null) {
			attributes = new ArrayMap<String, String>();
			this.setObjectAttr(ENVIRONMENT, attributes);
		}
		return attributes;
	}

	/**
	 * 設定執行環境屬性.
	 * 
	 * @param key
	 * @param value
	 */
	public final void setEnvironment(String key, String value) {
		getEnvMap().put(key, value);
	}

	/**
	 * 取得執行環境屬性值.
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public final String getEnvironment(String key, String defaultValue) {
		String value = getEnvMap().get(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * 取得執行環境對照表.
	 * 
	 * @return
	 */
	public final SequenceMap<String, String> getEnvironment() {
		return getEnvMap().getGhostMap();
	}

	/**
	 * 子節點異動事件處理.
	 */
	protected void fireChildrenChanged() {
	}

	/**
	 * 新增子節點.
	 * 
	 * @param child
	 */
	public final void addChild(C child) {
		this.addChild(child, true);
	}

	public final void addChild(C child, boolean dupcheck) {
		// The parent link is set before any check, so even a child that is ignored as already
		// present ends up pointing at this node.
		child.setParent(this);

		List list = (List) getTypedAttribute(CHILDREN, List.class);
		int length = list.size();
		// 重複對像錯誤.
		int index;
		synchronized (list) {
			// With dupcheck, an object that getObjectIndex already finds in the list is ignored:
			// it is not added and no event is sent.
			if (dupcheck && (index = TypeConvertUtil.getObjectIndex(list, child)) >= 0) {
				return;
			}
			// 重複名稱檢查.
			if (dupcheck) {
				InformationNode temp;
				for (int icnt = 0; icnt < length; icnt++) {
					temp = (InformationNode) list.get(icnt);

					// With the default compareParameterIdentity, this matches an existing child
					// with the same non-null id, so the child's id is non-null below.
					if (!temp.compareParameterIdentity(child)) {
						continue;
					}
					// 提供明確的衝突訊息.
					String changeId = ((InformationNode) child).getId().concat("-").concat(String.valueOf(list.size()));

					// 衝突事件處理.
					child.fireFindConflict(changeId);
					// Only the first clash is handled. The child is offered its id plus a dash
					// plus the list size, which the default fireFindConflict adopts; for example,
					// a child with id A added to three children that include A becomes A-3 and is
					// then added.
					break;
				}
			}

			// Each real add sets modify so that the cached array is rebuilt, notifies subclasses,
			// and sends a TYPE_CHILDREN_ADD event when there is a listener.
			list.add(child);
			this.modify = true;
			this.fireChildrenChanged();
			CommonEventManager manager = this.getEventManager();
			if (manager.isListenerPresent()) {
				manager.fire(InformationNodeEvent.createChildChangeEvent(true, child));
			}
		}
	}

	/**
	 * 檢查與已註冊的子物件衝突的處理.
	 * 
	 * @param node
	 * @return
	 */
	protected boolean compareParameterIdentity(InformationNode node) {
		// 重複名稱檢查.
		String thisId = this.getId();
		String thatId = node.getId();

		// A node without an id never clashes, so unnamed children are never renamed.
		if (thisId == null || thatId == null) {
			return false;
		}

		return thisId.equals(thatId);
	}

	/**
	 * 發生重複註冊事件.
	 * 
	 * @param id
	 */
	protected void fireFindConflict(String id) {
		// By default a conflict is resolved by renaming the node to the suggested id.
		this.setId(id);
	}

	/**
	 * 移除子節點.
	 * 
	 * @param child
	 * @return
	 */
	public boolean removeChild(C child) {
		if (child == null) {
			return false;
		}

		boolean value = false;
		List children = (List) getTypedAttribute(CHILDREN, List.class);
		synchronized (children) {
			// Removal is equals-based, and the child's parent link is cleared afterwards even when
			// the child was not in this list.
			value = children.remove(child);
			if (value) {
				this.modify = true;
				this.fireChildrenChanged();
				CommonEventManager manager = this.getEventManager();
				if (manager.isListenerPresent()) {
					manager.fire(InformationNodeEvent.createChildChangeEvent(false, child));
				}
			}
		}
		// 清楚父節點.
		child.setParent(null);
		return value;
	}

	/**
	 * 以識別資訊移除子節點.
	 */
	public boolean removeChildById(String id) {
		// An unknown id gives null, which removeChild turns into false.
		return this.removeChild((C) getChildrenById(id));
	}

	/**
	 * 清除所有次要節點.
	 */
	public synchronized void clearChild() {
		List<InformationNode> children = (List) getTypedAttribute(CHILDREN, List.class);
		synchronized (children) {
			// Parents are cleared before the list is emptied; unlike add and remove, no
			// InformationNodeEvent is sent.
			for (InformationNode child : children) {
				child.setParent(null);
			}
			children.clear();
			this.modify = true;
			this.fireChildrenChanged();
		}
	}

	/**
	 * 取得次要結點.
	 * 
	 * @return
	 */
	public final C[] getChildren() {
		List<InformationNode> children = (List) getTypedAttribute(CHILDREN, List.class);
		synchronized (children) {
			// The array is rebuilt only when modify is set or no cache exists yet, and callers
			// share that same array instance until the next change.
			if (this.modify || this.array == null) {
				// 以實體屬性清單重新複製次要結點.
				this.array = children.toArray((C[]) Array.newInstance(this.getChildrenType(), children.size()));
				// 排序次要節點.
				Comparator<InformationNode> sorter =
						(Comparator<InformationNode>) this.getTypedAttribute(CHILDREN_SORTER, Comparator.class);
				// The sorter reorders only the array; the underlying list, which
				// getChildrenByIndex, getChildIndex and moveChildren use, keeps insertion order.
				if (sorter != null) {
					Arrays.sort(this.array, sorter);
				}
				this.modify = false;
			}
		}
		return this.array;
	}

	/**
	 * 以索引取得次要結點.
	 * 
	 * @param index
	 * @return
	 */
	public final InformationNode getChildrenByIndex(int index) {
		List<InformationNode> children = (List) getTypedAttribute(CHILDREN, List.class);
		// Indexes the unsorted list, so with a sorter the result can differ from
		// getChildren()[index]; an out-of-range index throws from List.get.
		return children.get(index);
	}

	/**
	 * 以名稱取得次要結點.
	 * 
	 * @param id 次要結點名稱
	 * @return
	 */
	public final C getChildrenById(String id) {
		// 以現存清單搜尋.
		C[] list = this.getChildren();
		int length = list.length;
		C node;
		for (int icnt = 0; icnt < length; icnt++) {
			node = list[icnt];
			// Searches the cached, possibly sorted array and returns the first child whose id
			// equals id; a null id matches nothing.
			if (node.getId() != null && node.getId().equals(id)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * 取得指定結點.
	 * 
	 * @param node
	 * @return
	 */
	public final int getChildIndex(InformationNode node) {
		List children = (List) getTypedAttribute(CHILDREN, List.class);
		int index = children.indexOf(node);
		// Looks up the node in the list by equality; a node that is not a child throws instead of
		// returning -1.
		if (index < 0) {
			throw new RuntimeException("negative child index");
		}
		return index;
	}

	/**
	 * 移動結點.
	 * 
	 * @param node
	 * @param amount
	 */
	public final void moveChildren(InformationNode node, int amount) {
		List<InformationNode> children = (List) getTypedAttribute(CHILDREN, List.class);

		// 取得目前位置.
		int currentIndex = getChildIndex(node);

		// 決定搬動的目標.
		int targetIndex = currentIndex + amount;

		// 確認目標是否有效
		if (targetIndex < 0) {
			// Moves that would leave the list are ignored. For example, with three children,
			// moving the last one by +1 targets index 3, so nothing happens.
			return;
		} else if (targetIndex >= children.size()) {
			return;
		}

		synchronized (children) {
			// Removes the node, then inserts it at the target: moving a by +1 in [a,b,c] gives
			// [b,c] and then [b,a,c]. A TYPE_CHILDREN_REARRANGE event follows.
			children.remove(currentIndex);
			children.add(targetIndex, node);
			this.modify = true;
			this.fireChildrenChanged();
			CommonEventManager manager = this.getEventManager();
			if (manager.isListenerPresent()) {
				manager.fire(InformationNodeEvent.createChildChangeEvent());
			}
		}
	}

	/**
	 * 檢查存在子結點.
	 * 
	 * @return
	 */
	public final boolean hasChildren() {
		return this.getChildrenCount() > 0;
	}

	/**
	 * 取得子結點總數.
	 * 
	 * @return
	 */
	public final int getChildrenCount() {
		List<InformationNode> children = (List) getTypedAttribute(CHILDREN, List.class);
		return children.size();
	}

	/**
	 * 序列化狀態時處理.
	 */
	protected boolean isSerializeAttribute(String name) {
		// CHILDREN_SORTER is excluded from serialization; other names defer to the superclass.
		if (CHILDREN_SORTER.equals(name)) {
			return false;
		}
		return super.isSerializeAttribute(name);
	}

	/**
	 * 反序列化資料同步後呼叫.
	 */
	protected final void syncSerializeInfo() {

		// 設定ㄧ下上層結點.
		List<InformationNode> list = (List) getTypedAttribute(CHILDREN, List.class);
		int length = list.size();
		InformationNode child;
		for (int icnt = 0; icnt < length; icnt++) {
			child = list.get(icnt);
			// Rebuilds each child's parent link from the deserialized list, then sets modify so
			// that getChildren rebuilds its transient cache.
			child.setParent(this);
		}

		// 已修改資料狀態.
		this.modify = true;
		this.sync = true;
		// 使子結點緩衝有效.
		this.fireChildrenChanged();
	}
}
