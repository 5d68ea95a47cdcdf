package world.dragon.util.model;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import world.dragon.util.ClassConstantsMap;
import world.dragon.util.TypeConvertUtil;

/**
 * 	代理模型接口.<br>
 * 	接口方法由{@link ProxyHandler}指定的处理器生成的过滤器进行处理.<br>
 */
@ProxyHandler(handler=ProxyModel.HandlerImpl.class)
public interface ProxyModel {
	/**
	 * 	接口方法的标识.
	 */
	public static final int		METHOD_create				= 1,
								METHOD_activate				= 2,
								METHOD_deactivate			= 3,
								METHOD_destroy				= 4,
								METHOD_inspect				= 5,
								METHOD_syncRelation			= 6,
								METHOD_valueChanged			= 7,
								METHOD_getDefaultAttribute	= 8,
								
								METHOD_setAttribute				= 9,
								METHOD_getAttribute				= 10,
								METHOD_getStringAttribute		= 11,
								
								METHOD_addEventListener			= 12,
								METHOD_removeEventListener		= 13,
								
								METHOD_getMapAttribute			= 14,
								METHOD_putMapAttributeEntry		= 15,
								METHOD_removeMapAttributeEntry	= 16,
								
								METHOD_getListAttribute			= 17,
								METHOD_addListAttribute			= 18,
								METHOD_setListAttribute			= 19,
								METHOD_removeListAttribute		= 20,
								METHOD_changeListAttributeIndex	= 21;
	/**
	 * 	方法名称到方法标识的映射.
	 */
	public static final ClassConstantsMap	METHOD								= new ClassConstantsMap(ProxyModel.class, "METHOD_");
	
	/**
	 * 	实现本地逻辑，比如创建本地对象等.
	 * 	<br>
	 */
	public abstract void create();
	
	/**
	 * 	用于处理<i>对象组</i>的激活事件.
	 * 	<br>
	 */
	public abstract void activate();
	
	/**
	 * 	用于处理<i>对象组</i>的失活事件.
	 * 	<br>
	 */
	public abstract void deactivate();
	
	/**
	 * 	销毁时调用.
	 * 	<br>
	 */
	public abstract void destroy();
	
	/**
	 * 	检查时调用.
	 * 	<br>
	 */
	public abstract void inspect();
	
	/**
	 * 	同步关联时调用.
	 * 	<br>
	 */
	public abstract void syncRelation();
	
	/**
	 * 	属性值发生变化的时候调用.
	 * 	<br>
	 * @param	name			-	触发事件的属性的名称.
	 * @param	eventType		-	事件类型
	 * @param	targetObject	-	目标对象
	 * @param	targetValue		-	目标值
	 * @param	addObject		-	添加对象
	 * @param	addValue		-	添加值
	 */
	public abstract void valueChanged(
		String name, 
		int eventType,
		Object targetObject,
		Object targetValue,
		Object addObject,
		Object addValue
	);

	/**
	 * 	为指定的属性提供默认属性值.<br>
	 * 	<br>
	 * @param	name	-	请求初始化的属性名称
	 * 
	 * @return			-	该属性的默认值.
	 */
	public abstract Object getDefaultAttribute(String name);
	
	/**
	 * 	更新属性值.<br>
	 * 	<br>
	 * @param	name		-	需要更新的属性的名称
	 * @param	value		-	需要更新的属性的值.
	 */
	public abstract void setAttribute(String name, Object value);
	/**
	 * 	取得属性值.<br>
	 * 	<br>
	 * @param	name		-	需要获取属性的名称
	 * 
	 * @return					-	属性值.
	 */
	public abstract Object getAttribute(String name);
	/**
	 * 	取得属性值.<br>
	 * 	<br>
	 * @param	name		-	需要获取属性的名称
	 * @param	defaultValue-	默认值
	 * 
	 * @return					-	属性值.
	 */
	public abstract Object getAttribute(String name, Object defaultValue);
	/**
	 * 	取得字符串属性值.<br>
	 * 	<br>
	 * @param	name		-	需要获取属性的名称
	 * 
	 * @return					-	属性值.
	 */
	public abstract String getStringAttribute(String name);
	
	/**
	 * 	增加{@link ProxyModel}的事件监听器.<br>
	 * 	<br>
	 * @param	listner		-	事件监听器
	 */
	public abstract void addEventListener(ProxyModelEventListener listner);
	/**
	 * 	移除{@link ProxyModel}的事件监听器.<br>
	 * 	<br>
	 * @param	listner		-	事件监听器
	 */
	public abstract void removeEventListener(ProxyModelEventListener listner);
	
	
	/**
	 * 	取得{@link Map}的属性对象.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		 属性名称
	 * @param createNew		-		 属性为空时的处理标志
	 * @return				-		返回属性的Map对象
	 */
	public abstract Map<Object,Object> getMapAttribute(String attr, boolean createNew);
	/**
	 * 	添加一个属性对象.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		设置的目标属性的名称
	 * @param key			-		需要设置的属性的名称
	 * @param value			-		需要设置的属性的值
	 */
	public abstract Object putMapAttributeEntry(String attr, Object key, Object value);

	/**
	 * 	移除一个属性对象.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		移除的目标属性的名称
	 * @param key			-		需要移除的属性的键
	 */
	public abstract Object removeMapAttributeEntry(String attr, Object key);
	
	/**
	 * 	取得{@link List}的属性对象.
	 * 	<br>
	 * 	<br>
	 * @param attr			-	 	属性名称
	 * @param createNew		-		属性为空时的处理标志
	 * @return				-		返回属性的List对象
	 */
	public abstract List getListAttribute(String attr, boolean createNew);
	/**
	 * 	向列表属性添加元素.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		设置的目标属性的名称
	 * @param value			-		需要添加的属性的值
	 * @param index			-		插入的索引
	 * 
	 * @return				-		实际插入的索引
	 */
	public abstract int addListAttribute(String attr, Object value, int index);
	/**
	 * 	设置列表属性中的元素.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		设置的目标属性的名称
	 * @param value			-		需要设置的值
	 * @param index			-		设置的索引
	 * 
	 * @return				-		原先的对象
	 */
	public abstract Object setListAttribute(String attr, Object value, int index);
	/**
	 * 	移除列表属性中的元素.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		设置的目标属性的名称
	 * @param index			-		需要移除的索引
	 * 
	 * @return				-		原先的对象
	 */
	public abstract Object removeListAttribute(String attr, int index);
	/**
	 * 	调整列表属性中元素的索引.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		属性名称
	 * @param value			-		目标值
	 * @param offset		-		索引偏移量
	 * 
	 * @return				-		调整后的索引
	 */
	public abstract int changeListAttributeIndex(String attr, Object value, int offset);

	
	/**
	 * 	将过滤器调用转交给默认的调用执行器.
	 */
	abstract class MethodFilterAdapter extends MethodFilter {
	    /**
	     * 	调用过滤器.
	     * 	<br>
	     * @param nextFilter
	     * @param proxy
	     * @param args
	     * @return
	     * @throws Throwable
	     */
		public final Object invoke(MethodFilter.NextFilter nextFilter, ProxyModel proxy, Object[] args) throws Throwable {
			// The next filter is never called, so each of these filters ends the chain and the
			// call is answered by the proxy's own invocation handler. A proxy whose handler is not
			// a DefaultInvocationHandler throws here.
			DefaultInvocationHandler 	handler = ProxyModelContext.getInvocationHandler(proxy);
			
			return	invoke(handler, proxy, args);
		}
		/**
		 * 	实际代理调用.
		 * 	<br>
		 * @param handler
		 * @param proxy
		 * @param args
		 * @return
		 * @throws Throwable
		 */
		abstract Object invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args)throws Throwable;
	}//end MethodFilterAdapter
	/**
	 *	主处理器实现.
	 */
	public final class HandlerImpl extends ProxyModelHandler {
		/**
		 * Each filter is created once per handler instance and holds no per-call state, so every
		 * proxy sharing this handler reuses the same filter objects.
		 */
		final MethodFilter	addEventListener = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args)throws Throwable {
								// The argument arrives typed as a listener through the interface
								// method, so the cast only fails for calls that bypass the
								// interface.
								handler.addEventListener((ProxyModelEventListener)args[0]); 
								return null;
							} 
		};//end addEventListener
		final MethodFilter	removeEventListener = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args)throws Throwable {
								handler.removeEventListener((ProxyModelEventListener)args[0]); 
								return null;
							} 
		};//end removeEventListener
		final MethodFilter	setAttribute = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args)throws Throwable {
								// String.valueOf turns a null name into the text "null" instead of
								// throwing.
								String	key = String.valueOf(args[0]);
								Object	value = args[1];
								
								// setAttribute is declared void, so the proxy discards this result
								// for callers of the interface.
								return		handler.setAttribute(proxy, key, value); 
							} 
		};//end setAttribute
		final MethodFilter	getAttribute = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args)throws Throwable {
								String	key = String.valueOf(args[0]);
								// Both getAttribute overloads share one method name and so one
								// filter. The argument count tells them apart, and the
								// one-argument form passes a null default.
								Object	value = args.length > 1 ? args[1] : null;
								
								return		handler.getAttribute(proxy, key, value); 
							} 
		};//end getAttribute
		final MethodFilter	getStringAttribute = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args)throws Throwable {
								String	key = String.valueOf(args[0]);
								
								return		handler.getStringAttribute(proxy, key); 
							} 
		};//end getStringAttribute
		final MethodFilter	getMapAttribute = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
								String		attr = String.valueOf(args[0]);
								// The createNew flag of the interface method is passed on here.
								boolean		nullCheck = TypeConvertUtil.getBoolean(args[1]);
							
								return		handler.getMapAttribute(proxy, attr, nullCheck);
							}//end invoke
		};//end getMapAttribute
		final MethodFilter	putMapAttributeEntry = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
								String		attr = String.valueOf(args[0]);
								Object		key = args[1];
								Object		value = args[2];
							
								return		handler.putMapAttributeEntry(proxy, attr, key, value);
							}//end invoke
		};//end putMapAttributeEntry
		final MethodFilter	removeMapAttributeEntry = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
								String		attr = String.valueOf(args[0]);
								Object		key = args[1];
							
								return		handler.removeMapAttributeEntry(proxy, attr, key);
							}//end invoke
		};//end removeMapAttributeEntry
		
		final MethodFilter	getListAttribute = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
								String		attr = String.valueOf(args[0]);
								boolean		nullCheck = TypeConvertUtil.getBoolean(args[1]);
							
								return		handler.getListAttribute(proxy, attr, nullCheck);
							}//end invoke
		};//end getListAttribute
		final MethodFilter	addListAttribute = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
								String		attr = String.valueOf(args[0]);
								Object		obj = args[1];
								// The int parameter arrives boxed, so it is converted back before
								// use.
								int			index = TypeConvertUtil.getInteger(args[2]);
							
								return		handler.addListAttribute(proxy, attr, obj, index);
							}//end invoke
		};//end addListAttribute
		
		final MethodFilter	setListAttribute = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
								String		attr = String.valueOf(args[0]);
								Object		obj = args[1];
								int			index = TypeConvertUtil.getInteger(args[2]);
							
								return		handler.setListAttribute(proxy, attr, obj, index);
							}//end invoke
		};//end setListAttribute
		
		final MethodFilter	removeListAttribute = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
								String		attr = String.valueOf(args[0]);
								Object		obj = args[1];
								
								// Only an exact Integer counts as an index. Through the interface
								// the int parameter is always boxed to Integer, so the other
								// branch is reached only by calls that pass some other object. A
								// null argument throws NullPointerException at getClass.
								if (obj.getClass() == Integer.class){
									int			index = TypeConvertUtil.getInteger(obj);
									
									return	handler.removeListAttribute(proxy, attr, index);
								}else
									return	handler.removeListAttribute(proxy, attr, obj);
							}//end invoke
		};//end removeListAttribute
		
		final MethodFilter	changeListAttributeIndex = new MethodFilterAdapter() {
			final Object	invoke(DefaultInvocationHandler handler, ProxyModel proxy, Object[] args) throws Throwable {
								String		attr = String.valueOf(args[0]);
								Object		obj = args[1];
								// The offset is applied to the position of obj in the list, not to
								// a known index.
								int			amount = TypeConvertUtil.getInteger(args[2]);
							
								return		handler.changeListAttributeIndex(proxy, attr, obj, amount);
							}//end invoke
		};//end changeListAttributeIndex
		/**
		 * 	根据接口声明的方法生成过滤器.<br>
		 * 	<br>
		 * @param method	-	接口方法声明对象
		 * 
		 * @return				-	该方法的过滤器，不需要过滤的方法返回<code>null</code>.
		 */
		public final MethodFilter make(Method method) {
			String		methodName = method.getName();
			// Filters are chosen by method name alone, so every overload of a name gets the same
			// filter. Each name must match a METHOD_ constant after its prefix, and the constants
			// must stay distinct for the switch to compile.
			int			methodType = (int)METHOD.getConstantValue(methodName);
			
			MethodFilter		newFilter = null;
			
			switch (methodType){
			// Lifecycle and callback methods get no filter. The null returned for them is the
			// documented "no filtering needed" result.
			case METHOD_create:
				break;
			case METHOD_activate:
				break;
			case METHOD_deactivate:
				break;
			case METHOD_destroy:
				break;
			case METHOD_inspect:
				break;
			case METHOD_syncRelation:	
				break;
			case METHOD_valueChanged:
				break;
			case METHOD_getDefaultAttribute:
				break;
				
			case METHOD_setAttribute:
				newFilter = setAttribute;
				break;
			case METHOD_getAttribute:
				newFilter = getAttribute;
				break;
			case METHOD_getStringAttribute:
				newFilter = getStringAttribute;
				break;
				
			case METHOD_addEventListener:
				newFilter = addEventListener;
				break;
			case METHOD_removeEventListener :	
				newFilter = removeEventListener;
				break;
				
			case METHOD_getMapAttribute:
				newFilter = getMapAttribute;
				break;
			case METHOD_putMapAttributeEntry:
				newFilter = putMapAttributeEntry;
				break;
			case METHOD_removeMapAttributeEntry:
				newFilter = removeMapAttributeEntry;
				break;
				
			case METHOD_getListAttribute:
				newFilter = getListAttribute;
				break;
			case METHOD_addListAttribute:
				newFilter = addListAttribute;
				break;
			case METHOD_setListAttribute:
				newFilter = setListAttribute;
				break;
				
			case METHOD_removeListAttribute:	
				newFilter = removeListAttribute;
				break;
			case METHOD_changeListAttributeIndex	:	
				newFilter = changeListAttributeIndex;
				break;
			}//end switch
			
			// A value that matches no case also leaves the result null.
			return	newFilter;
		}//end make
	}//end HandlerImpl
}//end ProxyModel
