package world.dragon.util.model;

/**
 * 	模型事件监听器接口
 * */
public interface ProxyModelEventListener {
	/**
	 * 	当代理模型的属性值发生变化时调用.
	 * 	<br>
	 * @param	proxy		-	发生变化的代理对象
	 * @param	name		-	属性的名称
	 * @param	eventType	-	事件类型
	 * @param	targetValue	-	目标值
	 * @param	addValue	-	添加值
	 * @param	addObject	-	添加对象
	 * @param	targetObject-	目标对象
	 */
	public void valueChanged(
			Object proxy,
			String name, 
			int eventType,
			Object targetValue,
			Object addValue,
			Object addObject,
			Object targetObject
	);

}//end ProxyModelEventListener
