/*
 * Turns FreeMarker's directive call into a simpler contract based on strings. execute unwraps
 * every parameter to a string. When a body or loop variables are present, Impl renders the body to
 * a string and stores it under KEY_EVALUATE_BODY, then calls the two-argument delegate that
 * subclasses implement. Body rendering is bracketed by the bodyRenderStart and bodyRenderFinish
 * hooks, and the finish hook runs even when rendering fails.
 */
package world.dragon.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.utility.DeepUnwrap;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述一个延迟写处理
 * 
 * <p>
 * 采用该模式，可以延迟执行内容体
 * </p>
 * 
 * 
 */
public interface TemplateDelegateModel extends TemplateDirectiveModel {
	/** 内容体执行结果的key */
	final static String KEY_EVALUATE_BODY = TemplateDelegateModel.class.getName().concat("-eval");

	/** FreeMarker的调用,属性转为字符串后转给{@link #delegate(Environment, Map, TemplateModel[], TemplateDirectiveBody)} */
	@SuppressWarnings("unchecked")
	public default void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body)
			throws TemplateException, IOException {
		Map<String, String> attrs = new HashMap<String, String>();
		for (Map.Entry<String, TemplateModel> entry : ((Map<String, TemplateModel>) params).entrySet()) {
			// DeepUnwrap.permissiveUnwrap yields the plain Java object and String.valueOf turns it
			// into text, so the number 3 arrives as "3" and a null result as "null".
			attrs.put(entry.getKey(), String.valueOf(DeepUnwrap.permissiveUnwrap(entry.getValue())));
		}
		delegate(env, attrs, loopVars, body);
	}

	/** 输出到模板 */
	public abstract void delegate(Environment env //
			, Map<String, String> attrs, TemplateModel[] loopVars, TemplateDirectiveBody body) //
			throws TemplateException, IOException;

	/**
	 * 描述一个代理模板
	 * 
	 * 
	 */
	public abstract class Impl implements TemplateDelegateModel {
		/** 获取当前的id */
		protected final String getCurrentKey() {
			// The key is this interface's class name, a dash, and the current thread's toString
			// text, so it differs between threads whose string forms differ.
			return getCurrentKey(String.valueOf(Thread.currentThread()));
		}

		/** 获取当前的id */
		protected final String getCurrentKey(String addon) {
			return TemplateDelegateModel.class.getName().concat("-").concat(addon);
		}

		/** {@inheritDoc} */
		public final void delegate(Environment env, Map<String, String> attrs, TemplateModel[] loopVars,
				TemplateDirectiveBody body) throws TemplateException, IOException {
			// The body step is skipped only when there are no loop variables and no body. Loop
			// variables with a null body still take the else branch, where processDirectiveBody
			// returns null and null is stored under KEY_EVALUATE_BODY.
			if ((loopVars == null || loopVars.length == 0) && body == null) {
				delegate(env, attrs);
			} else {
				String bodyResult = processDirectiveBody(env, body);
				// The rendered body shares the attrs map with the directive's own attributes, so
				// subclasses read it like any other attribute.
				attrs.put(KEY_EVALUATE_BODY, bodyResult);
				delegate(env, attrs);
			}
		}

		/** 展开内容体 */
		private final String processDirectiveBody(Environment env, TemplateDirectiveBody body)
				throws TemplateException, IOException {
			if (body == null) {
				return null;
			}
			try {
				// The start hook runs before the body is rendered; finally makes sure the finish
				// hook runs even if body.render throws.
				bodyRenderStart(env);
				StringWriter writer = new StringWriter();
				// Rendering into a StringWriter captures the body's output instead of sending it
				// to the page, leaving the subclass to decide what gets written.
				body.render(writer);
				String bodyResult = writer.toString();
				writer.close();
				return bodyResult;
			} finally {
				bodyRenderFinish(env);
			}
		}

		/** 处理代理内容 */
		protected abstract void delegate(Environment env, Map<String, String> attrs) throws TemplateException;

		/**
		 * 当开始渲染时
		 */
		protected void bodyRenderStart(Environment env) {
		}

		/**
		 * 结束渲染时
		 */
		protected void bodyRenderFinish(Environment env) {
		}
	}
}
