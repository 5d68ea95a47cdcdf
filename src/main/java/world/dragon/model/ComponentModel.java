/*
 * Adds a name attribute and a description attribute to attribute models. When either is unset,
 * ComponentModelHandler supplies the model id.
 */
package world.dragon.model;

public interface ComponentModel extends AttributeModel {
    /**
     * 모듈러이름
     */
    @AttributeField(type = AttributeFieldType.STRING)
    public static final String MODEL_NAME = "model-name";

    /**
     * 모듈러설명
     */
    @AttributeField(type = AttributeFieldType.STRING)
    public static final String MODEL_DESC = "model-desc";
}
