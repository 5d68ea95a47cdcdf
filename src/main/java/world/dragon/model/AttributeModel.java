package world.dragon.model;

import java.util.List;
import java.util.Map;

import world.dragon.util.AttributeInstance;

/**
 * Attribute-backed model. Each annotated constant names an attribute key, and its AttributeField
 * settings decide how that key is handled.
 */
public interface AttributeModel extends AttributeInstance, ModelFoundation {
    /**
     * The annotation on a key constant is read at runtime. For example, serialize = false keeps
     * that key out of the XML written by AttributeModelXMLCodec.
     */
    @AttributeField(type = AttributeFieldType.STRING, desc = "모델아이디", descript = true)
    public static final String MODEL_ID = "model-id";

	@AttributeField(type = AttributeFieldType.STRING)
	public static final String REFLECT_TARGET = "reflect-target";

    /**
     * 모델 구현체 식별자 
     * 
     * @return 모델식별자(고유식별자)
     */
	public String getId();

    /**
     * 모델 식별자(고유식별자) 를 설정 
     * 
     * @param modelID 변경할 모델 식별자
     */
	public void setId(String modelID);
	
	public void setReflectTarget(Class target);
	
	public void setReflectTarget(String targetClassName);
	
	public String getReflectTarget();

	public void syncFromModel(AttributeModel model);

	public void syncFromMap(Map<String, Object> datamap);

	public Class[] getInterfaces();
	
	/**
	 * The XML reader calls this once per decoded child element, between startSync and endSync.
	 */
	public void loadAttribute(String attribute, Object attributeValue);
	
	public Object getMapAttributeEntry(String attribute, Object key);
	
	public Object setMapAttributeEntry(String attribute, Object key, Object value);
	
	public boolean containMapAttributeEntry(String attribute, Object key);
	
	public Object removeMapAttributeEntry(String attribute, Object key);
	
	public int addListAttribute(String attribute, Object value);
	
	public int addListAttribute(String attribute, Object value, int index);
	
	public Object setListAttribute(String attribute, Object value, int index);
	
	public boolean containListAttribute(String attribute, Object value);
	
	public Object removeListAttribute(String attribute, Object value);
	
	public Object removeListAttribute(String attribute, int index);
	
	public int changeListIndex(String attribute, Object value, int index);

	/**
	 * attribute 의 value 를 복제할지 여부와 함께 리턴 <br>
	 * 
	 * @param attribute 속성명칭
	 * @param clone 복제여부
	 * 
	 * @return 속성 값
	 */
	public Object getAttribute(String attribute, boolean clone);

	/**
	 * attribute 의 값으로 List 객체를 리턴
	 * 
	 * @param attribute 속성명칭
	 * @return List 유형의 속성값
	 */
	public List getListAttribute(String attribute, boolean clone);
	
	public List getCheckedListAttribute(String attribute, int index);
		
	public Map getMapAttribute(String attribute, boolean clone);
	
	public void validateModel();
	
	public Map<String, Object> getValueMap();
	
	/**
	 * Listeners receive a numeric delta code. ContainerModelHandler fires 10 on child
	 * registration, 11 on removal and 12 on a sequence move.
	 */
	public void fireModelChanged(String attribute, int delta, Object targetValue, Object targetOption, Object addValue, Object addOption);
	
	public void fireModelChanged(String attribute);
	
	public void inspect();
	
    /**
     * 리스너, observer 로 부터 내부 속성 값, 생성된 리소스들을 해제
     */
	public void destroy();
	
	public boolean isActivate();

	/**
	 * 모델정보 속성을 활성화
	 */
	public void activate();
	
	/**
	 * 모델정보속성을 비활성화
	 */
	public void deactivate();
	
	/**
	 * ContainerModelHandler registers CHILDREN as fixed when the model is created.
	 */
	public void registFixedAttribute(String attribute);

	public void removeFixedAttribute(String attribute);
	
	public boolean isFixedAttribute(String attribute);

	public ModelInfoEntry getInfoEntry();
	
	/**
	 * 연관속성 로드 <br>
	 * 해당 메소드는 구성정보간 참조관계를 체크하는 데 사용된다.
	 */
	public void syncAttributeRelation();
	
	/**
	 * attach 된 Model 이 dummy Model
	 */
	public void setDummyModel(boolean boolval);
	
	/**
	 * @return attached Model 이 dummy Model
	 */
	public boolean isDummyModel();
	
	/**
	 * sync start
	 */
	public void startSync();
	
	/**
	 * sync end
	 */	
	public void endSync();

	/**
	 * sync 경계가 시작되었는지 검사 
	 *
	 * @return true if in sync process, otherwise false
	 */
	public boolean isSynch();

}
