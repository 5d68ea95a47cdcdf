package world.dragon.util.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *	代理处理器注解.<br>
 *	声明了方法的{@link ProxyModel}接口必须通过此注解提供主处理器。<br>
 *	<br>
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProxyHandler {
	/**
	 * 	主处理器. {@link ProxyModelHandler}的子类. 子类必须要有默认构造函数.
	 */
	Class<? extends ProxyModelHandler>	handler();
}//end ProxyHandler
