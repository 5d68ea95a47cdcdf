/*
 * Moves a parameter map built earlier in the template out of the root data model and passes it,
 * with the tag attributes, to a subclass's bridge call. Any non-null result is stored in the root
 * mapping under the name given by the "to" attribute. The parameter map is kept in the root
 * mapping under this model's current key, and both bodyRenderStart and delegate remove it from
 * there. Subclasses supply only bridge, since delegate is final.
 */
package world.dragon.template.freemarker.mw;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.Map;

import world.dragon.lang.ResourceContext;
import world.dragon.template.freemarker.TemplateUtilities;
import world.dragon.template.freemarker.model.TemplateDelegateModel;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.StringUtils;

/**
 * 通过http协议的数据桥接基类
 */
public abstract class DataBridgeOverHttpModel extends TemplateDelegateModel.Impl {

	/**
	 * 二进制流
	 */
	public static final int TYPE_STREAM  = 1;

	/**
	 * xml文档
	 */
	public static final int TYPE_XML     = 2;

	/**
	 * 没有解析的xml文档
	 */
	public static final int TYPE_XML_PLAIN     = 3;

	/**
	 * 常量映射
	 */
	public static final ClassConstantsMap MAP = new ClassConstantsMap(DataBridgeOverHttpModel.class , "TYPE_");

	/**
	 * 初始化渲染时候, 将已创建参数从数据模型清除
	 */
	@Override
	protected void bodyRenderStart(Environment env) {
		
		// 将穿件参数从数据模型清除
		TemplateUtilities.getRootMapping(env).remove(this.getCurrentKey());
	}

	@Override
	protected final void delegate(Environment env, Map<String, String> attrs)throws TemplateException {


		// "to" is checked first, so a missing or blank target fails before the parameter map is
		// taken or bridge runs.
		String to = attrs.get("to");
		if(to == null || StringUtils.isNull(to, true)){
			throw new TemplateException(ResourceContext.getBundledMessage("to.attribute.is.missing"), env);
		}

		// The map is removed rather than read, so param is null when nothing was stored under the
		// key, and bridge must accept that.
		@SuppressWarnings("unchecked")
		Map<String , Object> param = (Map<String, Object>) TemplateUtilities.getRootMapping(env).remove(this.getCurrentKey());			
		
		Object object = this.bridge(env, attrs, param);
		// A null result leaves the data model untouched, so any earlier value under "to" stays in
		// place.
		if(object == null){
			return;
		}
		TemplateUtilities.getRootMapping(env).put(to, object);
	}
	
	/**
	 * 触发远程服务
	 * <br>返回可能为字符, 集合, 二进制字节
	 * 
	 * @param env 环境
	 * @param attrs 参数
	 * @param param 已经创建的参数
	 * @return 返回请求结果
	 * @throws TemplateException 处理错误
	 */
	protected abstract Object bridge(Environment env,Map<String, String> attrs,Map<String, Object> param)throws TemplateException ;
}
