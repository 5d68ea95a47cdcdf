package world.dragon.model;

/**
 * Model held in a container's CHILDREN map. Both attributes here are runtime-only and never
 * serialized.
 */
public interface ChildModel extends ComponentModel {
	/**
	 * 하부 모델이 등록된 부모 컨테이너 모델
	 */
	@AttributeField(type = AttributeFieldType.OBJECT, serialize = false)
	public static final String CHILD_PARENT = "child-parent";

    /**
     * 하부 노드의 컨테이너에 등록시 순번
     */
    @AttributeField(type = AttributeFieldType.OBJECT, serialize = false)
    public static final String CHILD_CURRENT_INDEX = "CHILD_CURRENT_INDEX";
}
