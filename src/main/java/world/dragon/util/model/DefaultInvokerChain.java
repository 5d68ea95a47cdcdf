/*
 * Runs, as one chain, the filters that the model entry's handlers make for a single proxied
 * method, in handler order. Each filter gets a NextFilter that continues with the following
 * filter, using whatever model and arguments that filter passes on.
 */
package world.dragon.util.model;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * 	代理方法的过滤器链. 依次执行各处理器为该方法生成的过滤器.<br>
 *	<br>
 */
final class DefaultInvokerChain implements MethodFilter.NextFilter {
	private final MethodFilter[] filters;

	private final Class returnType;

	DefaultInvokerChain(ModelEntry entry, Method method) {
		ArrayList<MethodFilter> list = new ArrayList<MethodFilter>();
		for (ProxyModelHandler handler : entry.getHandlers()) {
			MethodFilter filter = handler.make(method);
			// A handler that returns null takes no part in this method's chain.
			if (filter != null) {
				list.add(filter);
			}
		}
		this.filters = list.toArray(new MethodFilter[list.size()]);
		this.returnType = method.getReturnType();
	}

	public final Object invoke(ProxyModel model, Object[] args) throws Throwable {
		return invoke(0, model, args);
	}

	private final Object invoke(final int index, ProxyModel model, Object[] args) throws Throwable {
		// Past the last filter, a fresh one-element array of a primitive type holds that type's
		// zero, so int gives 0 and boolean false; void and reference types give null.
		if (index >= this.filters.length) {
			// 没有过滤器时返回默认值
			return (this.returnType.isPrimitive() && this.returnType != void.class)
					? Array.get(Array.newInstance(this.returnType, 1), 0) : null;
		}
		return this.filters[index].invoke(new MethodFilter.NextFilter() {
			public Object invoke(ProxyModel nextModel, Object[] nextArgs) throws Throwable {
				return DefaultInvokerChain.this.invoke(index + 1, nextModel, nextArgs);
			}
		}, model, args);
	}
}
