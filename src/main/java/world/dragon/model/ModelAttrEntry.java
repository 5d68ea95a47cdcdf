package world.dragon.model;

import java.lang.reflect.Field;

/**
 * <p>
 * context attribute entry , collect by {@link ModelInfoEntry}
 * </p>
 * <p>
 * the entry generic by model information class , context entry objects intra
 * define be the information class
 * </p>
 */
public interface ModelAttrEntry {
	// model entry reflect field instance
	public Field getField();

	// state field declare annotation
	public AttributeField getAnnotation();

	// unique index , fieldName + '$' + fieldValue
	public String getIndex();

	// field name
	public String getFieldName();

	// field value
	public String getFieldValue();

	// field comment description
	public String getDesc();

	// field type byte
	public byte getFieldType();

	// field type description
	public String getFieldTypeStr();

	/**
	 * compare target model , is update value
	 * 
	 * @param model
	 * @param value
	 * @return compare result filter and type match , reset value to updatable
	 */
	public Object isUpdatableValue(AttributeModel model, Object value);
}
