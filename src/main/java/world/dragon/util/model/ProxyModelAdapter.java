package world.dragon.util.model;

import java.util.List;
import java.util.Map;

/**
 * The lifecycle and callback methods are empty and meant to be overridden. The attribute and
 * listener methods are final stubs that return null, 0 or nothing, so subclasses cannot change
 * them. getAttribute(String) and getStringAttribute are not implemented here, so a concrete
 * subclass must still supply them.
 */
public abstract class ProxyModelAdapter implements ProxyModel {
	/**
	 * 	具体实现类需要覆盖.
	 */
	public void 		create(){}
	public void 		activate(){}
	public void 		deactivate(){}
	public void 		destroy(){}
	public void 		inspect(){}
	public void 		syncRelation(){}
	
	/**
	 * With no override, every attribute starts with a null default.
	 */
	public Object 		getDefaultAttribute(String name){
							return	null;
						}//end getDefaultAttribute
	public void 		valueChanged(
		String name, 
		int eventType,
		Object targetObject,
		Object targetValue,
		Object addObject,
		Object addValue
	){}
	
	/**
	 * 	更新属性值.
	 * 	<br>
	 * 	<br>
	 * @param name				属性名称
	 * @param value				新属性值
	 */
	public final void			setAttribute(String name, Object value){}
	
	/**
	 * 	取得属性值.
	 * 	<br>
	 * 	<br>
	 * @param name			-		属性名称
	 * @param defaultValue	-		默认属性值
	 * @return				-		此处返回<code>null</code>
	 */
	public final Object			getAttribute(String name, Object defaultValue){
									// The defaultValue argument is ignored and null is returned
									// even when a default is given.
									return	null; 
								}
/**
	 * 	取得{@link Map}的属性对象.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		 属性名称
	 * @param createNew		-		 属性为空时的处理标志
	 * @return				-		此处返回<code>null</code>
	 */
	public final Map<Object,Object> getMapAttribute(String attr, boolean createNew){
									return	null;
								}//end getMapAttribute
	/**
	 * 	添加一个属性对象.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		设置的目标属性的名称
	 * @param key			-		需要设置的属性的名称
	 * @param value			-		需要设置的属性的值
	 */
	public final Object			putMapAttributeEntry(String attr, Object key, Object value){
									return	null;
								}
	/**
	 * 	移除一个属性对象.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		移除的目标属性的名称
	 * @param key			-		需要移除的属性的键
	 */
	public final Object			removeMapAttributeEntry(String attr, Object key){
									return	null;
								}
	/**
	 * 	取得{@link List}的属性对象.
	 * 	<br>
	 * 	<br>
	 * @param attr			-	 	属性名称
	 * @param createNew		-		属性为空时的处理标志
	 * @return				-		此处返回<code>null</code>
	 */
	public final List<Object>	getListAttribute(String attr, boolean createNew){
									return	null;
								}//end getListAttribute
	/**
	 * 	向列表属性添加元素.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		设置的目标属性的名称
	 * @param value			-		需要添加的属性的值
	 * @param index			-		插入的索引
	 * 
	 * @return				-		此处返回0
	 */
	public final int			addListAttribute(String attr, Object value, int index){
									// Returns 0 rather than a real insertion index.
									return	0;
								}
	/**
	 * 	设置列表属性中的元素.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		设置的目标属性的名称
	 * @param value			-		需要设置的值
	 * @param index			-		设置的索引
	 * 
	 * @return				-		此处返回<code>null</code>
	 */
	public final Object			setListAttribute(String attr, Object value, int index){
									return	null;
								}
	/**
	 * 	移除列表属性中的元素.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		设置的目标属性的名称
	 * @param index			-		需要移除的索引
	 * 
	 * @return				-		此处返回<code>null</code>
	 */
	public final Object			removeListAttribute(String attr, int index){
									return	null;
								}
	/**
	 * 	调整列表属性中元素的索引.
	 * 	<br>
	 * 	<br>
	 * @param attr			-		属性名称
	 * @param obj			-		目标值
	 * @param offset		-		索引偏移量
	 * 
	 * @return				-		此处返回0
	 */
	public final int 			changeListAttributeIndex(String attr, Object obj, int offset){
									return	0;
								}
	/**
	 * 	增加{@link ProxyModel}的事件监听器.<br>
	 * 	<br>
	 * @param	listner		-	事件监听器
	 */
	public final void			addEventListener(ProxyModelEventListener listner){}
	/**
	 * 	移除{@link ProxyModel}的事件监听器.<br>
	 * 	<br>
	 * @param	listner		-	事件监听器
	 */
	public final void			removeEventListener(ProxyModelEventListener listner){}
}//end ProxyModelAdapter
