package world.dragon.model;

/**
 * 컨테이너 모델 정보
 */
public interface ContainerModel extends ComponentModel {

    /**
     * 컨테이너에 등록된 하부 모델 목록
     */
    @AttributeField(type = AttributeFieldType.MAP, component = ChildModel.class, descript = true)
    public static final String CHILDREN = "children";
    
}
