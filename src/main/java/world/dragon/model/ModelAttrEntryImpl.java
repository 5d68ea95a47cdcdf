/*
 * ModelAttrEntryImpl describes one declared attribute, built from a static field that carries
 * @AttributeField: the field's trimmed value is the attribute key, and the annotation supplies a
 * type code, a description and a serialize flag. The constructor reports a missing annotation, a
 * '$' in the key and an unknown type code, and precomputes index and desc. isUpdatableValue is the
 * per-type check that accepts, converts or rejects a value written to a model. Entries count as
 * equal when they share the field, the field name, or the key ignoring case.
 */
package world.dragon.model;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.NumberUtil;
import world.dragon.util.StringUtils;

public final class ModelAttrEntryImpl implements ModelAttrEntry {
	private final Field field;

	private final AttributeField annotation;

	private final String index;

	private final String fieldName;

	private final String fieldValue;

	private final String desc;

	private final byte fieldType;

	/**
	 * fld is read with get(null), so it must be a static field.
	 */
	ModelAttrEntryImpl(Field fld) throws Exception {
		this.field = fld;

		// read annotation message
		this.annotation = fld.getAnnotation(AttributeField.class);
		if (this.annotation == null)
			ExceptionGW.filterMessage(
					65537,
					ResourceContext.getBundledMessage("annotation.not.found", fld.toGenericString()));
		this.fieldName = fld.getName();
		this.fieldValue = StringUtils.trim(fld.get(null));
		this.fieldType = this.annotation.type();

		// '$' is reserved because index joins the field name and key with it.
		if (this.fieldValue.indexOf('$') > 0) {
			ExceptionGW.filterMessage(
					65537,
					ResourceContext.getBundledMessage("attribute.field.value.cannot.contain.dollar.char",
							this.fieldValue, fld.toGenericString()));
		}

		// accepted attribute field type codes
		switch (this.fieldType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
			break;
		default:
			ExceptionGW.filterMessage(65537,
					ResourceContext.getBundledMessage("type.field.invalid", fld.toGenericString(), String.valueOf(this.fieldType)));
			break;
		}

		// unique index
		StringBuffer buffer = null;
		// index is fieldName$fieldValue; e.g. a field NAME holding "name" gives "NAME$name".
		// Without an annotation desc, desc extends the same buffer with '@' and the generic field
		// string. The pooled buffer is returned in finally.
		try {
			buffer = ResourceContext.getAppendable();
			buffer.append(this.fieldName);
			buffer.append('$');
			buffer.append(this.fieldValue);
			this.index = buffer.toString();

			// description
			if (StringUtils.isNull(this.annotation.desc(), true)) {
				buffer.append('@');
				buffer.append(field.toGenericString());
				this.desc = buffer.toString();
			} else {
				this.desc = this.annotation.desc();
			}
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	public final Field getField() {

		return this.field;
	}

	public final AttributeField getAnnotation() {
		return this.annotation;
	}

	public final String getIndex() {
		return this.index;
	}

	public final String getFieldName() {
		return this.fieldName;
	}

	public final String getFieldValue() {
		return this.fieldValue;
	}

	public final String getDesc() {
		return this.desc;
	}

	public final byte getFieldType() {
		return this.fieldType;
	}

	public final String getFieldTypeStr() {
		return AttributeFieldType.getTypeName(this.fieldType);
	}

	/**
	 * Null passes through unchanged. Values of serializable attributes must first be encodable by
	 * StreamSerializer. Codes 1 and 8 accept any Number, or else return the NumberUtil conversion
	 * when it is non-null; code 6 accepts anything. The other codes require a String, Boolean,
	 * Model, List or Map instance. Every other case ends in the exception below.
	 */
	public final Object isUpdatableValue(AttributeModel model, Object value) {
		if (value == null) {
			return null;
		}

		if (this.annotation.serialize() && !StreamSerializer.isValideInstance(value)) {// serialize
			// support
			// check
			throw new RuntimeException(ResourceContext.getBundledMessage("cannot.serializable.attr.value",
					this.fieldValue, value.getClass().getName()));
		}

		Number nm = null;
		switch (this.fieldType) {
		case 0:
		case 7:
			if (value instanceof String)
				return value;
			break;
		case 1:
			// integer number
			if (value instanceof Number)
				return value;
			nm = NumberUtil.convertInteger(value);
			if (nm != null)
				return nm;
			break;
		case 2:
			if (value instanceof Boolean)
				return value;
			break;
		case 3:
			if (value instanceof Model)
				return value;
			break;
		case 4:
			if (value instanceof List)
				return value;
			break;
		case 5:
			if (value instanceof Map)
				return value;
			break;
		case 6:
			// any value accepted
			return value;
		case 8:
			// real number
			if (value instanceof Number)
				return value;
			nm = NumberUtil.convertReal(value);
			if (nm != null)
				return nm;
		}

		throw new RuntimeException(ResourceContext.getBundledMessage("cannot.update.target.field",
				this.field.toGenericString(), value.getClass().getName(), value.toString()));

	}

	public String toString() {
		return this.desc;
	}

	/**
	 * Any one match is enough; e.g. keys "Color" and "color" make two entries equal even on
	 * different fields.
	 */
	public boolean equals(Object obj) {
		ModelAttrEntry other = null;
		if (obj instanceof ModelAttrEntry) {
			other = (ModelAttrEntry) obj;
			if (this.field.equals(other.getField())) {
				return true;
			}
			return this.fieldName.equals(other.getFieldName())
					|| this.fieldValue.equalsIgnoreCase(other.getFieldValue());
		} else
			return false;
	}

	public int hashCode() {
		// equals matches on name or on case-insensitive value, so no per-entry hash agrees with it
		return ModelAttrEntryImpl.class.getName().hashCode();
	}
}
