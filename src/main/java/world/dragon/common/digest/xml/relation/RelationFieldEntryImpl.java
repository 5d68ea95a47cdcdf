/*
 * Binds one annotated bean field to XML and back, choosing its behaviour by the numeric field
 * type. Type 0 is a sequence filled through a one-argument add method, type 1 is a map filled
 * through a two-argument add method, type 3 is a plain value and type 5 is CDATA text. The
 * constructor resolves the add method once. initialize reads the field from a bean's element,
 * generate writes it, and copy moves it between two beans. The element names that generate writes
 * are the ones initialize searches for, so the two must change together.
 */
package world.dragon.common.digest.xml.relation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import world.dragon.common.digest.DigestUtil;
import world.dragon.common.digest.xml.XMLDigestCodecFactory;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.Descripter;
import world.dragon.util.StringUtils;
import world.dragon.util.TypeConvertUtil;
import world.dragon.util.xml.XMLUtil;
import world.dragon.util.xml.XMLWriter;

public final class RelationFieldEntryImpl extends RelationFieldEntry {
	
	/**
	 * Public add method used to fill type 0 and 1 fields while reading; it stays null for other
	 * types, and only the type 0 and 1 branches of initialize use it.
	 */
	Method					extendMethod		= null;

	protected RelationFieldEntryImpl(RelationFieldStruct struct, Field field, byte entryType, short fieldType, boolean skipOnCopy, boolean nullable, boolean cloneOnCopy, String elementName, Class keyClass, Class valueClass) {
		super(struct, field, entryType, fieldType, skipOnCopy, nullable, cloneOnCopy, elementName, keyClass, valueClass);
		Method extend = null;
		// array and hash fields must declare their element class
		switch (this.fieldType) {
			// Types 0 and 1 need a value class to decode each item, and Void means none was
			// declared, so that case is reported.
			case 0:
			case 1:
				if (valueClass.equals(Void.class)) {
					ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("array.or.hash.field.declare.field.class.type", this.struct.clazz.getName(), this.field.getName()));
				}
		}
		
		// extract the "add<FieldName>" delegate method
		try {
			switch (this.fieldType) {
				case 0:
				case 1:{
					String methodName = null;
					StringBuffer buffer = null;
					try {
						// The method name upper-cases only the first character of the field name,
						// so a field named items gives addItems.
						buffer = ResourceContext.getAppendable();
						buffer.append("add");
						buffer.append(Character.toUpperCase(fieldName.charAt(0)));
						for (int i = 1; i < fieldName.length(); i++) {
							buffer.append(fieldName.charAt(i));
						}
						methodName = buffer.toString();
					} finally {
						// The pooled buffer is handed back even when building the name fails.
						ResourceContext.recycleAppendable(buffer);
						buffer = null;
					}
					// getMethod finds only public methods, inherited ones included, and needs
					// exact parameter types: add(value) for type 0 and add(key, value) for type 1,
					// using the declared key and value classes.
					if (this.fieldType == 0) {
						extend = this.struct.clazz.getMethod(methodName, new Class[] { valueClassType });
					} else {
						extend = this.struct.clazz.getMethod(methodName, new Class[] { keyClassType, valueClassType });
					}
				}
			}
		} catch (Throwable thw) {
			// Any failure in the lookup, such as a missing add method, goes to the exception
			// gateway with the class and field name.
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("extract.setter.getter.method.error", this.struct.clazz.getName(), fieldName), thw);
		}
		extendMethod = extend;
	}

	/**
	 * Reads this field's value from the bean element elm into initObject; the element layout for
	 * each type mirrors what generate writes.
	 */
	@Override
	protected final void initialize(final Object initObject, Element elm) throws Throwable {
		Class clazz = struct.clazz;
		switch (fieldType) {
			case 0:{
				// Only the first child named elementName is read, and its child elements are the
				// items.
				final Element listElm = XMLUtil.getFirstNamedElement(elm, elementName);
				// A missing element is accepted only for nullable fields; generate writes no
				// element for an empty sequence or map, so reading one back takes this branch.
				if (listElm == null) {
					if (nullable) {
						break;// OK, nullable
					} else {
						ExceptionGW.filterMessage(ResourceContext.getBundledMessage("accqire.list.node.missing", clazz.getName(), fieldName));
						return;
					}
				}
				// One argument array is reused for every item; invoke is synchronous, so each call
				// sees only the current item.
				final Object[] arg = new Object[1];
				XMLUtil.processChildElement(listElm, null, new XMLUtil.SubElementProcessor() {
					@Override
					public void process(Element elm) throws Throwable {
						// Each child element is decoded as the value class, with initObject passed
						// as the parent, then handed to the add method.
						arg[0] = XMLSerializerDelegator.getObjectFromElement(elm, valueClassType, initObject);
						try {
							extendMethod.invoke(initObject, arg);
						} catch (Throwable thw) {
							CommonLogGW.error(ResourceContext.getBundledMessage("field.extend.setter.invoke.error", XMLWriter.toString(elm)));
							ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("field.setter.invoke.error", extendMethod.toString(), arg.getClass().getName(), arg.toString()), thw);
						}
					}
				});
				break;
			}
			case 1:{
				final Element listElm = XMLUtil.getFirstNamedElement(elm, elementName);
				if (listElm == null) {
					if (nullable) {
						break;// OK, nullable
					} else {
						ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("accqire.node.missing", clazz.getName(), fieldName));
						return;
					}
				}
				final Object[] args = new Object[2];
				XMLUtil.processChildElement(listElm, null, new XMLUtil.SubElementProcessor() {
					@Override
					public void process(Element elm) throws Throwable {
						// The key comes from a key child decoded as the key class, or else from
						// the key or id attribute as a string. generate writes the attribute form,
						// so <items-hash key="a"> gives the key a.
						Element keyElm = XMLUtil.getFirstNamedElement(elm, "key");
						Object key = keyElm == null ? RelationFieldStruct.extractHashKeyString(elm) : XMLSerializerDelegator.getObjectFromElement(keyElm, keyClassType, initObject);
						Element valueElm = XMLUtil.getFirstNamedElement(elm, "value");
						args[0] = key;
						// Without a value child, the entry element itself is decoded as the value,
						// which is the shape generate produces.
						args[1] = XMLSerializerDelegator.getObjectFromElement(valueElm == null ? elm : valueElm, valueClassType, initObject);
						try {
							extendMethod.invoke(initObject, args);
						} catch (Throwable thw) {
							CommonLogGW.error(ResourceContext.getBundledMessage("field.extend.setter.invoke.error", XMLWriter.toString(elm)));
							ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("field.setter.invoke.error", extendMethod.toString(), Descripter.makeDescription(args)), thw);
						}
					}
				});
				break;
			}
			case 3:
			case 5:{
				// Types 3 and 5 look for a child named elementName, or a child named after the
				// field when elementName is empty. If decoding yields null, the attribute named
				// after the field is tried, which is the form generate writes for type 3 with no
				// element name.
				Object value = XMLSerializerDelegator.getObjectFromElement(XMLUtil.getFirstNamedElement(elm, elementName.length() > 0 ? elementName : fieldName), valueClassType, initObject);
				if (value == null)
					value = XMLUtil.getAttribute(elm, fieldName);
				if (value == null && !nullable) {
					ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("accqire.node.missing", clazz.getName(), fieldName, String.valueOf(elementName)));
					return;
				}
				// The raw value may be an attribute string and is converted to the value class.
				// The converter reports failure by returning a Throwable rather than throwing it,
				// so it is rethrown here.
				value = TypeConvertUtil.getParamValueBaseOnType(valueClassType, value);
				if (value instanceof Throwable) {
					throw (Throwable) value;
				}
				try {
					field.set(initObject, value);
				} catch (Throwable thw) {
					CommonLogGW.error(ResourceContext.getBundledMessage("field.setter.invoke.error", String.valueOf(initObject), String.valueOf(value)));
					ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("field.setter.invoke.error", field.toString(), value.getClass().getName(), value.toString()), thw);
				}
				break;
			}
			// Any other field type is reported as a wrong member field.
			default:
				ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("wrong.class.member.field", clazz.getName(), fieldName));
				return;
		}
	}

	/**
	 * Writes this field of object as children or an attribute of elm. A null field writes nothing:
	 * it is logged at debug level when nullable and as an error otherwise.
	 */
	@Override
	protected void generate(Object object, Document doc, Element elm) throws Throwable {
		Class clazz = struct.clazz;

		Object orgValue = field.get(object);
		if (orgValue == null) {
			if (nullable) {
				CommonLogGW.debug(ResourceContext.getBundledMessage("info.field.value.is.null", clazz.getName(), fieldName));
			} else {
				CommonLogGW.error(ResourceContext.getBundledMessage("error.field.value.is.null", clazz.getName(), fieldName));
			}
			return;
		}

		switch (fieldType) {
			case 0:{
				Iterator iter = null;
				// Type 0 accepts an Iterable or a bare Iterator. An Iterator is consumed by
				// writing, so the field is left holding an exhausted iterator.
				if (orgValue instanceof Iterable) {
					iter = ((Iterable) orgValue).iterator();
				} else {
					if (orgValue instanceof Iterator) {
						iter = (Iterator) orgValue;
					} else {
						ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("error.map.type.uncomfortable", clazz.getName(), fieldName));
						return;
					}
				}
				// The wrapper element is created only when there is at least one item. For
				// example, elementName items with two values gives <items> holding two
				// <items-list> children.
				if (iter.hasNext()) {
					Element subElm = doc.createElement(elementName);
					elm.appendChild(subElm);
					do {
						Object value = iter.next();
						Element listElm = doc.createElement(elementName + "-list");
						XMLDigestCodecFactory.getFactory().encode(listElm, value);
						subElm.appendChild(listElm);
					} while (iter.hasNext());
				}
				break;
			}
			case 1:{
				Map paramMap = null;
				if (orgValue instanceof Map) {
					paramMap = (Map) orgValue;
					if (paramMap.size() > 0) {
						Element subElm = doc.createElement(elementName);
						elm.appendChild(subElm);
						// Each map entry becomes an elementName-hash child whose key attribute is
						// the key's toString and whose content is the encoded value.
						Iterator iter = paramMap.keySet().iterator();
						while (iter.hasNext()) {
							Object key = iter.next();
							Object value = paramMap.get(key);
							Element listElm = doc.createElement(elementName + "-hash");
							listElm.setAttribute("key", key.toString());
							XMLDigestCodecFactory.getFactory().encode(listElm, value);
							subElm.appendChild(listElm);
						}
					}
				} else {
					ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("error.map.type.uncomfortable", clazz.getName(), fieldName));
					return;
				}
				break;
			}
			case 3:{
				// With an element name, the value is encoded into its own child. Without one, the
				// value's toString is stored in an attribute named after the field.
				if (elementName.length() > 0) {
					Element subElm = doc.createElement(elementName);
					XMLDigestCodecFactory.getFactory().encode(subElm, orgValue);
					elm.appendChild(subElm);
				} else {
					elm.setAttribute(fieldName, orgValue.toString());
				}
				break;
			}
			case 5:{
				// CDATA needs an element to hold it, so a blank element name is reported; the text
				// is the value's toString.
				if (elementName.length() < 1) {
					ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("error.cdata.must.have.element.name", clazz.getName(), fieldName));
				}
				Element subElm = doc.createElement(elementName);
				subElm.appendChild(doc.createCDATASection(orgValue.toString()));
				elm.appendChild(subElm);
				break;
			}
			default:
				ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("wrong.class.member.field", clazz.getName(), fieldName));
				return;
		}

	}

	/**
	 * Copies the raw field value from one bean to another, deep-copying it through
	 * DigestUtil.clone when cloneOnCopy is set; otherwise both beans hold the same object
	 * reference.
	 */
	@Override
	protected final void copy(Object fromObject, Object toObject) throws Throwable {
		Object orgValue = null;
		try {
			orgValue = field.get(fromObject);
		} catch (Throwable thw) {
			CommonLogGW.error(ResourceContext.getBundledMessage("copy.target.getter.invoke.error", field.toString()));
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("copy.target.getter.invoke.error", field.toString()), thw);
			// Returning after a failed read keeps the target field from being set to null.
			return;
		}
		if (cloneOnCopy)
			orgValue = DigestUtil.clone(orgValue);
		try {
			field.set(toObject, orgValue);
		} catch (Throwable thw) {
			CommonLogGW.error(ResourceContext.getBundledMessage("copy.target.setter.invoke.error", field.toString()));
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("copy.target.setter.invoke.error", field.toString()), thw);
		}
	}
}
