package world.dragon.lang;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 抽象方法查找器
 *
 */
public interface FinalizeMethodFinder {

	/**
	 * 对指定类自顶至下查询指定签名的方法，并将其顺次加入队列<br/>
	 * 方法返回的方法实例保证可调用，并不调用父类的方法<br/>
	 * 例如：
	 * <pre>
	 * class A{
	 *   void m(){}
	 * }
	 * class B extends A{
	 *   // 没有override方法
	 * }
	 * lookup(B,[]) => 1.B.m 2.A.m
	 * </pre>
	 * 
	 * lookup方法将逆序输出可向上调用方法直到不存在为止
	 * 
	 * @param type 类定义
	 * @param list 方法队列
	 */
	public void lookup(Class type, List<Method> list);

}
