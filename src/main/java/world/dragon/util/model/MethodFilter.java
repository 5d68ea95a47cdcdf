/*
 * Each filter's invoke receives the next step as a NextFilter and decides whether and how to call
 * it with the model and arguments.
 */
package world.dragon.util.model;

/**
 * プロキシを動的に生成する場合、実メソッドが呼ばれる前に他処理を実行させるために使用します。
 * 
 * 
 */
public abstract class MethodFilter {
	public interface NextFilter {
		public Object invoke(ProxyModel model,Object[] args) throws Throwable;
	}

	public abstract Object invoke(NextFilter next,ProxyModel model,Object[] args)
			throws Throwable;

}
