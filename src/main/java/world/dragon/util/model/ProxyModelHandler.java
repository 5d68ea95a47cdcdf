package world.dragon.util.model;

import java.lang.reflect.Method;

/**
 * 	代理模型的处理器，为接口方法生成过滤器.<br>
 *	<br>
 */
public abstract class ProxyModelHandler {
	/**
	 * Package-private and null until ProxyModelContext sets it just after creating the handler.
	 */
	Class			type = null;

	final Class getType() {
		return type;
	}

	final void setType(Class type) {
		this.type = type;
	}

	/**
	 * 	根据接口声明的方法生成过滤器.<br>
	 * 	<br>
	 * @param method	-	接口方法声明对象
	 * 
	 * @return				-	该方法的过滤器.
	 */
	public abstract MethodFilter make(Method method);
}//end ProxyModelHandler
