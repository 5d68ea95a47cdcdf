/*
 * Gathers what a proxy model needs for one interface. That means the interface itself plus those
 * added by ReflectUtil.extractInterfaces, the ProxyModelHandler found for each, and an
 * AttributeEntry for every proxy field. Attributes are kept as an array and in a table keyed by
 * field value. DefaultInvocationHandler relies on that table, through checkUpdate, before it
 * stores any value.
 */
package world.dragon.util.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import world.dragon.event.DebugEchoEvent;
import world.dragon.lang.ReflectUtil;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;

final class ModelEntry implements PackageConstant{
	final Class inf;
	
	final ArrayMap<Class,ProxyModelHandler> handlerMap;
	
	final AttributeEntry[] attrs;
	
	final ArrayMap<String,AttributeEntry> hash;
	
	ModelEntry(Class clazz){
		this.inf = clazz;
		this.handlerMap = new ArrayMap<Class,ProxyModelHandler>();
		final ProxyModelContext context = ProxyModelContext.getContext();
		ArrayList<Class> list = new ArrayList<Class>();
		list.add(clazz);
		ReflectUtil.extractInterfaces(clazz, list);
		Class[] interfaces = list.toArray(new Class[list.size()]);
		if (DebugEchoEvent.isEnable()){
			for (Class elm:interfaces){
				System.out.println(">>" + elm.getName());
			}
		}
		ArrayList<ProxyModelHandler> handlerList = new ArrayList<ProxyModelHandler>();
		// Lookup failures are ignored. Each handler found is inserted at the front, which reverses
		// the interface order before handlerMap is filled by handler type.
		for (Class inf:interfaces){
			try{
				ProxyModelContext.getContext();
				ProxyModelHandler handler = context.lookupProxyModelHandler(inf);
				if (handler != null){
					handlerList.add(0,handler);
				}
			}catch(Throwable thw){}
		}
		for (ProxyModelHandler handler:handlerList){
			handlerMap.put(handler.getType(),handler);
		}
		ArrayList<AttributeEntry> entries = new ArrayList<AttributeEntry>();
		for (Class inf:interfaces){
			Field[] fields = context.lookupProxyFieldList(inf);
			for (Field field:fields){
				AttributeEntry entry = context.lookupProxyAttributeEntry(field);
				// indexOf relies on AttributeEntry.equals, so a field whose name or
				// case-insensitive value matches an earlier one fails the whole build.
				int index = entries.indexOf(entry);
				if (index >= 0){
					AttributeEntry dummy = entries.get(index);
					throw new DuplicateProxyAttributeException(
							ResourceContext.getBundledMessage("found.duplicate.entry",clazz.getName(),entry.toString(),dummy.toString()));
				}
				entries.add(entry);
			}
		}
		AttributeEntry[] attributes = entries.toArray(new AttributeEntry[0]);
		this.hash = ArrayMap.<String,AttributeEntry>getInstance();
		for (AttributeEntry attr:attributes){
			// The key is the field's static value, the same key string that setAttribute and
			// getAttribute receive.
			this.hash.put(attr.getFieldValue(),attr);
		}
		this.attrs = attributes;
	}
	
	public final Class getInterface(){
		return this.inf;
	}
	
	final ProxyModelHandler lookupProxyModelHandler(Class type) {
		return this.handlerMap.get(type);
	}
	
	final List<ProxyModelHandler> getHandlers(){
		return this.handlerMap.getValueList();
	}
	
	/**
	 * Unknown keys throw. Null always passes isUpdatableValue, so the message below never reads
	 * the class of a null.
	 */
	public final void checkUpdate(String key,Object value){
		AttributeEntry attr = this.hash.get(key);
		if (attr == null) {
			throw new InvalidProxyAttributeException(
					ResourceContext.getBundledMessage("cannot.update.unknown.attribute.field",this.inf.getName(),key));
		}
		if (attr.isUpdatableValue(value)){
			return;
		}
		throw new InvalidProxyAttributeException(
				ResourceContext.getBundledMessage("cannot.update.target.field",this.inf.getName(),key,attr.getFieldTypeStr(),value.getClass().getName(),value.toString()));
	}
}
