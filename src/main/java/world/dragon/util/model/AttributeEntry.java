/*
 * Describes one attribute field of a proxy model interface. It reads the field's ProxyAttribute
 * annotation and static value once, checks them, and keeps the derived strings for lookup and
 * messages. ModelEntry builds one per field and keys its table by the field value.
 * ModelEntry.checkUpdate calls isUpdatableValue before a value is stored.
 */
package world.dragon.util.model;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import world.dragon.event.DebugEchoEvent;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.StringUtils;

class AttributeEntry {

	private final Field field;

	private final ProxyAttribute annotation;

	private final String index;

	private final String fieldName;

	private final String fieldValue;

	private final String desc;

	private final byte fieldType;

	/**
	 * The constructor fails fast: a missing annotation, an unreadable field, a refused '$' or an
	 * unknown type code each throws, so a constructed entry has every field set.
	 */
	AttributeEntry(Field fld) {
		this.field = fld;
		this.annotation = fld.getAnnotation(ProxyAttribute.class);
		if (this.annotation == null) {
			throw new InvalidProxyAttributeException(
				ResourceContext.getBundledMessage("annotation.not.found",fld.toGenericString()));
		}
		this.fieldName = fld.getName();
		try {
			// The null receiver reads a static field. Any throwable from reading or trimming is
			// wrapped in ProxyAttributeInitializeException, with the field named in the message.
			this.fieldValue = StringUtils.trim(fld.get(null));
		} catch (Throwable e) {
			throw new ProxyAttributeInitializeException(
				ResourceContext.getBundledMessage("attr.field.value.initialize.fail",fld.toGenericString()),
			e);
		}
		this.fieldType = this.annotation.type();
		// '$' separates name and value in index, so a value holding one after its first character
		// is refused.
		if (this.fieldValue.indexOf('$') > 0) {
			throw new InvalidProxyAttributeException(
					ResourceContext.getBundledMessage("attribute.field.value.cannot.contain.dollar.char",this.fieldValue,fld.toGenericString()));
		}
		// Only the eight known type codes get an index and desc. Any other byte throws here, so
		// the default branch of isUpdatableValue is not reached for built entries.
		switch (fieldType) {
			case ProxyAttributeType.TYPE_STRING:
			case ProxyAttributeType.TYPE_CDATA:
			case ProxyAttributeType.TYPE_NUMBER:
			case ProxyAttributeType.TYPE_BOOLEAN:
			case ProxyAttributeType.TYPE_MODEL:
			case ProxyAttributeType.TYPE_LIST:
			case ProxyAttributeType.TYPE_MAP:
			case ProxyAttributeType.TYPE_OBJECT:
				// The pooled buffer is handed back in finally even if building fails. For example,
				// field NAME with value name gives the index NAME$name.
				StringBuffer buffer = null;
				try {
					buffer = ResourceContext.getAppendable();
					buffer.append(this.fieldName);
					buffer.append('$');
					buffer.append(this.fieldValue);
					this.index = buffer.toString();
					// With no explicit desc, the same buffer is extended past the index, for
					// example to NAME$name@public static final java.lang.String pkg.Model.NAME.
					if (StringUtils.isNull(this.annotation.desc(), true)) {
						buffer.append('@');
						buffer.append(this.field.toGenericString());
						this.desc = buffer.toString();
					} else {
						this.desc = annotation.desc();
					}
				} finally {
					ResourceContext.recycleAppendable(buffer);
				}
				break;
			default:
				throw new InvalidProxyAttributeException(
					ResourceContext.getBundledMessage("type.field.invalid",fld.toGenericString(),String.valueOf(this.fieldType)));
		}
	}

	public final Field getField() {
		return this.field;
	}

	public final ProxyAttribute getAnnotation() {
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
		return ProxyAttributeType.getTypeName(this.fieldType);
	}

	/**
	 * Null always passes, because storing null removes the attribute. Otherwise a serializable
	 * attribute needs a StreamSerializer-capable value, and the value's class must fit the type
	 * code; TYPE_OBJECT accepts any class.
	 */
	public final boolean isUpdatableValue(Object value) {
		if (value == null) {
			return true;
		}
		if (this.annotation.serialize()
				&& !StreamSerializer.isValideInstance(value)) {
			// The refusal is reported only when debug echo is enabled; the caller gets false
			// either way.
			if (DebugEchoEvent.isEnable()) {
				DebugEchoEvent.fire(
					ResourceContext.getBundledMessage("cannot.serializable.attr.value",fieldValue,value.getClass().getName()));
			}
			return false;
		}
		switch (this.fieldType) {
			case ProxyAttributeType.TYPE_STRING:
			case ProxyAttributeType.TYPE_CDATA:
				return (value instanceof String);
			case ProxyAttributeType.TYPE_NUMBER:
				return (value instanceof Number);
			case ProxyAttributeType.TYPE_BOOLEAN:
				return (value instanceof Boolean);
			case ProxyAttributeType.TYPE_MODEL:
				return (value instanceof ProxyModel);
			case ProxyAttributeType.TYPE_LIST:
				return (value instanceof List);
			case ProxyAttributeType.TYPE_MAP:
				return (value instanceof Map);
			case ProxyAttributeType.TYPE_OBJECT:
				return true;
			default:
				CommonLogGW.fatal(ResourceContext.getBundledMessage("never.reach.this.point",String.valueOf(this.fieldType)));
		}
		return false;
	}

	public String toString() {
		return this.desc;
	}

	/**
	 * ModelEntry uses this through List.indexOf to find duplicates. It checks for the same Field
	 * first, then for equal field names or values that match ignoring case, so the values Name and
	 * NAME clash.
	 */
	public boolean equals(Object obj) {
		AttributeEntry other = null;
		if (obj instanceof AttributeEntry) {
			other = (AttributeEntry) obj;
			if (this.field.equals(other.getField())) {
				return true;
			}
			return (this.fieldName.equals(other.getFieldName()) || this.fieldValue
					.equalsIgnoreCase(other.getFieldValue()));
		}
		return false;
	}
	
	public int hashCode(){
		// equals matches on name or on case-insensitive value, so no per-entry hash agrees with it
		return AttributeEntry.class.getName().hashCode();
	}
}
