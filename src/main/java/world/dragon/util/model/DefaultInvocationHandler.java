/*
 * Backs one proxy model instance: it holds the attribute values in a map and handles every call
 * made on the proxy. Calls to methods not declared by Object go to a DefaultInvokerChain built per
 * Method. equals, hashCode and toString are answered here. Attribute operations validate through
 * ModelEntry.checkUpdate, change the value, map or list, and then report through valueChanged,
 * which tells the proxy first and its listeners after. Event codes come from PackageConstant.
 */
package world.dragon.util.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayDelegator;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.HashedObjectContainer;
import world.dragon.util.ListUtilities;
import world.dragon.util.TypeConvertUtil;

final class DefaultInvocationHandler implements InvocationHandler , PackageConstant{
	public static final int OBJECT_equals = 1;
	public static final int OBJECT_hashCode = 2;
	public static final int OBJECT_toString = 3;

	/**
	 * invoke uses this to turn the name of an Object method into one of the OBJECT_ codes above.
	 */
	public static final ClassConstantsMap OBJECT = new ClassConstantsMap(DefaultInvocationHandler.class,"OBJECT_");

	final ModelEntry entry;

	final HashMap<String,Object> valueMap = new HashMap<String,Object>();

	final HashedObjectContainer<Method,DefaultInvokerChain> chainContainer =
		new HashedObjectContainer<Method,DefaultInvokerChain>(){
			// Builds the chain for a Method from this handler's model entry when the container
			// asks for one.
			protected DefaultInvokerChain make(Method key) throws Throwable{
				DefaultInvokerChain chain = new DefaultInvokerChain(DefaultInvocationHandler.this.entry,key);
				return chain;
			}

		};
	
	DefaultInvocationHandler(ModelEntry entry){
		this.entry = entry;
	}

	public final Object invoke(Object proxy,Method method,Object[] args) throws Throwable{
			if (method.getDeclaringClass() != Object.class){
				DefaultInvokerChain chain = this.chainContainer.<RuntimeException>getInstance(method);
				return chain.invoke((ProxyModel)proxy,args);
			}
			String name = method.getName();
			int type = (int)OBJECT.<RuntimeException>getConstantValue(name);
			switch(type){
			case OBJECT_equals:
				return this.equals((ProxyModel)proxy,args[0]);
			case OBJECT_hashCode:
				// Identity hash of the handler, which matches the handler-identity test used by
				// equals.
				return this.hashCode();
			case OBJECT_toString:
				// For example, pkg.Model@1b6d3586 when the handler's identity hash is 0x1b6d3586.
				return this.entry.getInterface().getName() + "@" + Integer.toHexString(this.hashCode());
			default:
				return null;
			}
	}
	
	/**
	 * Returns true only when the other value is a proxy whose handler is a
	 * DefaultInvocationHandler and is the same handler as this proxy's. The comparison is Object
	 * identity, because this class does not override equals(Object).
	 */
	final Object equals(ProxyModel proxy,Object value){
		if (value == null || !Proxy.isProxyClass(value.getClass()) || !(Proxy.getInvocationHandler(value) instanceof DefaultInvocationHandler))
			return false;
		DefaultInvocationHandler source = ProxyModelContext.getInvocationHandler(proxy);
		DefaultInvocationHandler target = ProxyModelContext.getInvocationHandler(value);
		return source.equals(target); 
	}
	
	/**
	 * checkUpdate runs before the lock, so an unknown key or an unfit value throws and nothing
	 * changes. A null value removes the key. The event code is REMOVE for null, ADD when there was
	 * no previous value, and CHANGE otherwise. For example, putting 5 over 3 fires CHANGE with 5
	 * as target and 3 in the added slot. The previous value is returned.
	 */
	final Object setAttribute(ProxyModel proxy,String key,Object value){
		this.entry.checkUpdate(key, value);
		// The event fires while the handler's lock is still held, so listeners run inside it.
		synchronized (this) {
			Object old = null;
			if (value == null) {
				old = this.valueMap.remove(key);
			} else {
				old = this.valueMap.put(key,value);
			}
			int operation = EVENT_NORMAL_ATTRIBUTE_CHANGE;
			if (value == null){
				operation = EVENT_NORMAL_ATTRIBUTE_REMOVE;
			}else if (old == null){
				operation = EVENT_NORMAL_ATTRIBUTE_ADD;
			}
			valueChanged(proxy,key,operation,value,null,old,null);
			return old;
		}
	}
	
	final Object getAttribute(ProxyModel proxy,String key,Object defaultValue){
		return getAttribute(proxy,key,defaultValue,Object.class);
	}

	final Object getStringAttribute(ProxyModel proxy,String key){
		return getAttribute(proxy,key,null,String.class);
	}

	/**
	 * A missing value is filled from the proxy's default and stored through setAttribute. That
	 * validates it and fires an ADD event on the first read. The stored value, or defaultValue
	 * when both are absent, is then converted to type by TypeConvertUtil.
	 */
	final <T>T getAttribute(ProxyModel proxy,String key,Object defaultValue , Class<T> type){
		Object value = this.valueMap.get(key);
		if (value == null){
			value = proxy.getDefaultAttribute(key);
			if (value != null){
				this.setAttribute(proxy, key, value);
			}
		}
		 return TypeConvertUtil.convert((value == null)?defaultValue:(Object)value , type , true);
	}
	
	/**
	 * With nullCheck set, a missing map throws InvalidProxyAttributeStateException; without it,
	 * null is returned.
	 */
	final Map<Object,Object> getMapAttribute(ProxyModel proxy,String attr,boolean nullCheck){
		Map<Object,Object> map = this.getAttribute(proxy, attr, null,Map.class);
		if (map == null && nullCheck){
			throw new InvalidProxyAttributeStateException(
				ResourceContext.getBundledMessage("proxy.map.attribute.is.null",attr));
		}
		return map;
	}
	
	/**
	 * containsKey is checked before put so that the event can tell CHANGE from ADD. The event
	 * fires in finally, with the key as target, the new value as its option and the previous value
	 * in the added slot.
	 */
	final Object putMapAttributeEntry(ProxyModel proxy,String attr , Object key,Object value){
		Map<Object,Object> map = this.getMapAttribute(proxy, attr, true);
		boolean modify = map.containsKey(key);
		Object old = null;
		try{
			old =  map.put(key, value);
			return old;
		}finally{
			valueChanged(proxy,attr,((modify)?EVENT_MAP_ATTRIBUTE_CHANGE:EVENT_MAP_ATTRIBUTE_ADD),
					key,value,old,null);
		}
	}
	
	/**
	 * Fires a map REMOVE event in finally with the key and the removed value; that value is null
	 * when the key was absent.
	 */
	final Object removeMapAttributeEntry(ProxyModel proxy,String attr , Object key){
		Map<Object,Object> map = this.getMapAttribute(proxy, attr, true);
		Object old = null;
		try{
			old = map.remove(key);
			return old;
		}finally{
			valueChanged(proxy,attr,EVENT_MAP_ATTRIBUTE_REMOVE,key,old,null,null);
		}
	}
	
	final List<Object> getListAttribute(ProxyModel proxy,String attr,boolean nullCheck){
		List<Object> list = this.getAttribute(proxy, attr, null,List.class);
		if (list == null && nullCheck){
			throw new InvalidProxyAttributeStateException(ResourceContext.getBundledMessage("proxy.list.attribute.is.null",attr));
		}
		return list;
	}
	
	/**
	 * Inserts at index when 0 <= index < size. For example, with size 3 and index 1, obj lands at
	 * 1 and 1 is returned. For an appended obj, the returned position comes from indexOf. The ADD
	 * event fires in finally with obj and that position, or with -1 if adding threw.
	 */
	final int addListAttribute(ProxyModel proxy,String attr , Object obj,int index){
		List list = this.getListAttribute(proxy,attr, true);
		synchronized(list){
			int point = -1;
			try{
				// 範囲外のインデックスは末尾への追加として扱う
				if (index < 0 || index >= list.size()){
					if (list.add(obj)){
						point = list.indexOf(obj);
						return point;
					}else{
						throw new ProxyAttributeManageException(ResourceContext.getBundledMessage("list.attr.add.obj.fail",attr,obj.toString()));
					}
				}else{
					list.add(index,obj);
					point = index;
					return index;
				}
			}finally{
				valueChanged(proxy,attr,EVENT_LIST_ATTRIBUTE_ADD, obj,(Integer)point,null,null);
			}
		}
	}
	
	/**
	 * An index at or past size is refused before any change. The CHANGE event carries the new and
	 * the old element, both with this index.
	 */
	final Object setListAttribute(ProxyModel proxy,String attr , Object obj , int index){
		List list = this.getListAttribute(proxy, attr, true);
		synchronized(list){
			if (index >= list.size()){
				throw new InvalidProxyAttributeStateException(
					ResourceContext.getBundledMessage("proxy.list.size.is.too.small.vs.index",attr,String.valueOf(list.size()),String.valueOf(index)));
			}
			Object old = null;
			try{
				old = list.set(index, obj);
				return old;
			}finally{
				valueChanged(proxy,attr,EVENT_LIST_ATTRIBUTE_CHANGE,obj,index,old,index);
			}
		}
	}
	
	/**
	 * Both bounds are checked: a negative index before the list is fetched, and an index too large
	 * under the list's lock. The REMOVE event carries the removed element and its index.
	 */
	final Object removeListAttribute(ProxyModel proxy,String attr,int index){
		if (index < 0){
			throw new ProxyAttributeManageException(
				ResourceContext.getBundledMessage("remove.index.is.negative",attr,String.valueOf(index)));
		}
		List list = this.getListAttribute(proxy, attr,true);
		synchronized(list){
			if (index >= list.size()){
				throw new ProxyAttributeManageException(
					ResourceContext.getBundledMessage("proxy.list.size.is.too.small.vs.index",attr,String.valueOf(list.size()),String.valueOf(index)));
			}
			Object old = null;
			try{
				old = list.remove(index);
				return old;
			}finally{
				valueChanged(proxy,attr,EVENT_LIST_ATTRIBUTE_REMOVE,old,(Integer)index,null,null);
			}
		}
	}
	
	/**
	 * Removes the first element equal to obj. If none matches, the list is untouched, null is
	 * returned, and a REMOVE event still fires with index -1.
	 */
	final Object removeListAttribute(ProxyModel proxy,String attr , Object obj){
		List list = getListAttribute(proxy,attr , true);
		synchronized(list){
			Object old = null;
			int index = -1;
			try{
				index = list.indexOf(obj);
				old = (index < 0)?null:list.remove(index);
				return old;
			}finally{
				valueChanged(proxy,attr,EVENT_LIST_ATTRIBUTE_REMOVE,old,(Integer)index,null,null);
			}
		}
	}
	
	/**
	 * Moves obj by amount positions, clamped to the list bounds. Integer.MIN_VALUE and
	 * Integer.MAX_VALUE mean first and last, which avoids overflowing from + amount. With size 5
	 * and obj at 1, amount 10 gives min(11, 4) = 4, and amount -3 gives max(-2, 0) = 0. A missing
	 * obj throws. ARRANGE carries from and to, and to is returned.
	 */
	final int changeListAttributeIndex(ProxyModel proxy,String attr , Object obj, int amount){
		List list = getListAttribute(proxy,attr,true);
		int from = list.indexOf(obj);
		if (from < 0){
			throw new RuntimeException(
				ResourceContext.getBundledMessage("cannot.find.target.child.object",this.toString(),obj.toString()));
		}
		int to = -1;
		switch(amount){
			case Integer.MIN_VALUE:
				to = 0;
				break;
			case Integer.MAX_VALUE:
				to = list.size() - 1;
				break;
			default:
				to = (amount>0)?Math.min(from + amount,list.size()-1):Math.max(from + amount,0);
				break;
		}
		ListUtilities.moveIndex(list, from, to);
		valueChanged(proxy,attr,EVENT_LIST_ATTRIBUTE_ARRANGE,obj,(Integer)from,obj,(Integer)to);
		return to;
	}
	
	/**
	 * Stays null until the first addEventListener, so valueChanged skips the listener loop until
	 * then.
	 */
	private ArrayDelegator<ProxyModelEventListener> listeners = null;

	public final void addEventListener(ProxyModelEventListener listener){
		synchronized(this){
			// Only the creation of the delegator is locked; the listener is registered after the
			// lock is released.
			if (this.listeners == null){
				this.listeners = new ArrayDelegator<ProxyModelEventListener>(ProxyModelEventListener.class);
			}
		}
		this.listeners.add(listener);
	}
	
	public final void removeEventListener(ProxyModelEventListener listener){
		synchronized(this){
			if (this.listeners == null){
				return;
			}
			this.listeners.remove(listener);
		}
	}

	/**
	 * The proxy's own valueChanged always runs first. Listeners follow in the order of the array
	 * the delegator returns.
	 */
	private final void valueChanged(ProxyModel proxy,String key,int type , Object targetValue,Object targetOption,Object addValue,Object addOption){
		proxy.valueChanged(key,type,targetValue,targetOption,addValue,addOption);
		if (this.listeners == null){
			return;
		}
		for (ProxyModelEventListener listener:this.listeners.get()){
			listener.valueChanged(proxy,key, type ,targetValue,targetOption,addValue,addOption);
		}
	}
}
