/*
 * Manages the children of a container model, kept as an ordered ArrayMap under CHILDREN that maps
 * each child's id to the child. Lifecycle hooks do several jobs. Creation marks CHILDREN as a
 * fixed attribute. Relation sync and validation re-key or re-parent the children. Inspection
 * visits the children in order. Destruction deactivates and then destroys every child. The static
 * helpers register, look up, move and remove children, and each successful change fires a CHILDREN
 * event with a delta code. Registration and moves lock on the container instance.
 */
package world.dragon.model;

import java.util.List;
import java.util.Map;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;
import world.dragon.util.BitsUtil;

/**
 * 컨테이너 모델의 하부 모델 등록, 해제, 순번 관리를 하는 클래스 
 */
public final class ContainerModelHandler extends ModelHandler<ContainerModel> {
	
    /**
     * These are bit flags combined for checkChildren. SEQUENCE re-keys each entry by the child's
     * current id, PARENT sets the child's parent to this container, and RELATION asks the child to
     * sync its own relations.
     */
    private static final int CHECK_CHILDREN_SEQUENCE = 1;

    private static final int CHECK_CHILDREN_PARENT = 2;

	private static final int CHECK_CHILDREN_RELATION = 4;

	@Override
	public final void modelCreate(ContainerModel model) {
		model.registFixedAttribute(ContainerModel.CHILDREN);
		super.modelCreate(model);
	}

	@Override
	public final void syncAttributeRelation(ContainerModel model) {
		// Relation sync re-keys the children and lets each one sync its relations. Validation at
		// 674 re-keys and re-parents them instead.
		checkChildren(model, CHECK_CHILDREN_SEQUENCE | CHECK_CHILDREN_RELATION);
		super.syncAttributeRelation(model);
	}

	@Override
	public final void modelInspect(ContainerModel model) {
		List<ChildModel> children = getChildrenList(model);
		int length = children.size();
		for (int i = 0; i < length; i++) {
			ChildModel child =  children.get(i);
			child.inspect();
		}
		super.modelInspect(model);
	}

	@Override
	public final void modelValdate(ContainerModel model) throws Throwable {
		checkChildren(model, CHECK_CHILDREN_PARENT | CHECK_CHILDREN_SEQUENCE);
		super.modelValdate(model);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public Object getDefaultAttribute(ContainerModel model, String key) {
        if (ContainerModel.CHILDREN.equals(key)) {
            // When CHILDREN has no value, it defaults to the map returned by ArrayMap.getInstance.
            return ArrayMap.getInstance();
        }
		return super.getDefaultAttribute(model, key);
	}

	@Override
	public void modelDestroy(ContainerModel model) {
       	// clearChild hands back the children it deactivated, and those same instances are then
       	// destroyed.
       	ChildModel[] children = clearChild(model);
       	ObjectFinalizer.destroy(children);
		super.modelDestroy(model);
	}
	
	@SuppressWarnings("unchecked")
	private final void checkChildren(ContainerModel container, int type) {
		ArrayMap<String, ChildModel> map = extractChildrenMap(container);
		int length = map.size();
		for (int i = 0; i < length; i++) {
			ChildModel child = map.getValueByIndex(i);
			if(BitsUtil.isMarked(type, CHECK_CHILDREN_SEQUENCE)) {
				// Position i is re-keyed by the child's current id, so a child whose id changed
				// after registration is found under its new id.
				map.updateByIndex(i, child.getId(), child);
			}
			if(BitsUtil.isMarked(type, CHECK_CHILDREN_PARENT)) {
				child.setAttribute(ChildModel.CHILD_PARENT, container);
			}
			if(BitsUtil.isMarked(type, CHECK_CHILDREN_RELATION)) {
				child.syncAttributeRelation();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static final boolean checkChildRelation(ContainerModel container, ChildModel model) {
		ArrayMap<String, ChildModel> map = extractChildrenMap(container);
		// Returns false when the child is not in the map or its key already equals its id.
		// Otherwise the entry at the same position is re-keyed and true is returned. For example,
		// a child stored under "a" whose id is now "b" is updated in place to key "b".
		int index = map.getValueIndex(model);
		if(index < 0) {
			return false;
		}
		else {
			String id = map.getKeyByIndex(index);
			if(id.equals(model.getId())) {
				return false;
			}
			else {
				map.updateByIndex(index, model.getId(), model);
				return true;
			}
		}
	}
	
	/**
	 * 컨테이너의 하부 모델들을 비활성화 한다.
	 * 
	 * @return 하부 아이템 배열
	 */
	@SuppressWarnings("unchecked")
	public static final ChildModel[] clearChild(ContainerModel container) {
		List<ChildModel> list = getChildrenList(container);
		int length = list.size();
		// The children are copied into an array first, so the loop does not depend on the list
		// while each child is being deactivated.
		ChildModel[] array = list.toArray(new ChildModel[length]);
		for (int i = 0; i < length; i++) {
			 array[i].deactivate();
		}
		return array;
	}

    /**
     * id와 일치하는 하부컨테이너 반환
     *
     * @param id    검색할 하부아이디
     * @return id 의 속성매니저
     */
    public static final ChildModel lookupChild(ContainerModel container, String id) {
        Map<String, ChildModel> list = extractChildrenMap(container);
        // Returns null when no child is registered under that id.
        return list.get(id);
    }
	
	/**
	 * child 의 인덱스 정보를 리턴
	 * 
	 * @param container 컨테이너 모델
	 * @param child ChildModel
	 * @return 인덱스
	 */
	public static final int getChildrenIndex(ContainerModel container, ChildModel child) {
		return extractChildrenMap(container).getValueIndex(child);
	}

    /**
     * 하부 컨테이너 리스트를 반환
     *
     * @return 하부매니저 리스트
     */
    @SuppressWarnings("unchecked")
	public static final List getChildrenList(ContainerModel container) {
        return extractChildrenMap(container).getValueList();
    }
    
	@SuppressWarnings("unchecked")
	public static final <T> List<T> getChildrenList(ContainerModel container, Class<T> type) {
		return getChildrenList(container);
	}
	
	/**
	 * child 를 컨테이너의 하부 모델로 등록한다.
	 * 
	 * @param child 등록할 하부 모델
	 */
	public static final void registChildren(ContainerModel container, ChildModel child) {
		registChildren(container, child, -1);
	}
	
	/**
	 * child 를 컨테이너의 하부 모델로 지정한 순번에 등록한다.
	 * 
	 * @param container 컨테이너 모델
	 * @param child 등록할 하부 모델
	 * @param seq 하부 모델의 순번
	 */
	public static final void registChildren(ContainerModel container, ChildModel child, int seq) {
		// Locking on the container makes the duplicate check and the insert one step with respect
		// to other registrations and moves on the same container.
		synchronized (container) {
			ArrayMap<String, ChildModel> map = extractChildrenMap(container);
			// An id that is already present is refused and reported through ExceptionGW, so the
			// first child registered under an id is never replaced.
			if(map.containsKey(child.getId())) {
				ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage(
						"cannot.regist.same.id.or.same.instance", child.getId(), child.toString()));
				return;
			}
			child.setAttribute(ChildModel.CHILD_PARENT, container);
			// The two-argument overload passes seq as -1 to put. The event carries the child and
			// seq with delta 10.
			map.put(child.getId(), child, seq);
			container.fireModelChanged(ContainerModel.CHILDREN, 10, child, Integer.valueOf(seq), null, null);
		}
	}

    /**
     * 하부 컨테이너 연결을 해제
     *
     * @param child 하부 모델
     */
    public static final void removeChild(ContainerModel container, ChildModel child) {
        ArrayMap<String, ChildModel> map = extractChildrenMap(container);
        int index = map.getValueIndex(child);
        if (index <  0) {
            ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage(
                    "unregist.child.cannot.deactivate", child.toString()));
            return;
        }
        // The child's current index is stored on it before removal, so a later activation
        // re-registers it at the same position. The removal event uses delta 11.
        child.setAttribute(ChildModel.CHILD_CURRENT_INDEX, index);
        map.removeByValue(child);
        container.fireModelChanged(ContainerModel.CHILDREN, 11, child, Integer.valueOf(index), null, null);
    }
	
	/**
	 * 하부 모델의 순번을 amount 만큼 이동한다.
	 * 
	 * @param child 이동할 하부 모델
	 * @param amount 이동할 순번 크기
	 */
	public static final void changeChildrenSequence(ContainerModel container, ChildModel child, int amount) {
	    synchronized (container) {
            ArrayMap<String, ChildModel> map = extractChildrenMap(container);
            // When moveByAmount returns false, no event is fired and the problem is reported. A
            // successful move fires delta 12 with the amount.
            if (!map.moveByAmount(child.getId(), amount)) {
                ExceptionGW.filterMessage(131071, ResourceContext.getBundledMessage(
                        "cannot.move.unregist.child", child.getId(), child.toString()));
                return;
            }
            container.fireModelChanged(ContainerModel.CHILDREN, 12, child, Integer.valueOf(amount), null, null);
	    }
	}
	
	public static final ArrayMap<String, ChildModel> extractChildrenMap(ContainerModel container) {
        // CHILDREN is read with clone set to true. Any value other than an ArrayMap yields null,
        // so every helper here requires CHILDREN to hold an ArrayMap.
        Object obj = container.getAttribute(ContainerModel.CHILDREN, true);
        if (obj instanceof ArrayMap) {
            return (ArrayMap) container.getAttribute(ContainerModel.CHILDREN, true);
        }
        return null;
	}

}
