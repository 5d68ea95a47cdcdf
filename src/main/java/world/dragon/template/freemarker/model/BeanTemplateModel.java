/*
 * Directive that creates the TemplateModel class named by the clazz attribute and publishes it as
 * a global variable named by var. Models are fetched through the shared container, whose make
 * builds them by reflection. Load failures come back as InitializeErrorModel markers, which
 * delegate turns into a TemplateException.
 */
package world.dragon.template.freemarker.model;

import freemarker.core.Environment;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.util.Map;

import world.dragon.util.HashedObjectContainer;

/**
 * bean 按类名创建模板模型
 * 
 * 
 */
public final class BeanTemplateModel extends TemplateDelegateModel.Impl {
	/** 记录模板模型加载失败的原因 */
	static final class InitializeErrorModel implements TemplateModel {
		final String message;
		final Throwable thw;

		InitializeErrorModel(String message, Throwable thw) {
			this.message = message;
			this.thw = thw;
		}
	}

	/**
	 * make returns a marker instead of throwing, so delegate can tell a failure apart from a real
	 * model; newInstance needs an accessible no-argument constructor.
	 */
	static final HashedObjectContainer<String, TemplateModel> container = new HashedObjectContainer<String, TemplateModel>() {
		/** {@inheritDoc} */
		@SuppressWarnings("unchecked")
		protected TemplateModel make(String key) {
			try {
				Class clazz = Class.forName(key);
				Object instance = clazz.newInstance();
				if (instance instanceof TemplateModel) {
					return (TemplateModel) instance;
				} else {
					return new InitializeErrorModel(key + " is not template model", null);
				}
			} catch (Throwable e) {
				// Catching Throwable also covers a missing class, a missing no-argument
				// constructor and errors raised by static initializers.
				return new InitializeErrorModel("load template model error", e);
			}
		}
	};

	/** {@inheritDoc} */
	protected final void delegate(Environment env, Map<String, String> args) throws TemplateException {
		String var = args.get("var");
		String name = args.get("clazz");
		TemplateModel model = container.getInstance(name);
		if (model instanceof InitializeErrorModel) {
			InitializeErrorModel elm = (InitializeErrorModel) model;
			// The stored message and cause become a TemplateException tied to the current
			// environment, which stops the directive before any global is set.
			throw new TemplateException(elm.message, elm.thw, env);
		}
		// A global variable is visible to the whole template run, not only to the current
		// namespace.
		env.setGlobalVariable(var, model);
	}
}
