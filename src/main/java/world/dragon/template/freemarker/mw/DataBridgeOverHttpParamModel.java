/*
 * Adds one entry per tag call to a parameter map kept in the root data model under this model's
 * current key, and creates that map on first use. The value is either the literal "const"
 * attribute or the result of walking a dotted "path". The first path segment is looked up by
 * scope, and each later segment is read as an attribute of the previous value through
 * TemplateUtilities.getAttribute. A path that breaks partway stores an empty string instead of
 * failing.
 */
package world.dragon.template.freemarker.mw;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.ArrayList;
import java.util.Map;

import world.dragon.event.DebugEchoEvent;
import world.dragon.lang.Constant;
import world.dragon.lang.ResourceContext;
import world.dragon.template.freemarker.TemplateUtilities;
import world.dragon.template.freemarker.model.TemplateDelegateModel;
import world.dragon.util.ArrayMap;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.Descripter;
import world.dragon.util.StringUtils;

/**
 * 创建请求命令参数辅助
 */
public final class DataBridgeOverHttpParamModel extends TemplateDelegateModel.Impl {


	/**
	 * 根映射
	 */
	static public final int SCOPE_root = 1;
	
	/**
	 * 执行环境
	 */
	static public final int SCOPE_env  = 2;

	/**
	 * 搜索顺序构建
	 */
	static public final int SCOPE_search = 3;
	
	
	/**
	 * Maps scope names with the SCOPE_ prefix to their numbers; it is read only when a "scope"
	 * attribute is given.
	 */
	private static final ClassConstantsMap MAP = new ClassConstantsMap(DataBridgeOverHttpParamModel.class , "SCOPE_");
	/**
	 * 获得命令参数对象
	 * 
	 * @param env 执行上下文
	 * @return 参数集合
	 */
	private final Map<String , Object> extractMap(Environment env){

		Object obj = TemplateUtilities.getRootMapping(env).get(this.getCurrentKey());
		// A missing value, or one that is not a Map, is replaced by a new ArrayMap stored under
		// the key, so later calls in the same render add to that same map.
		if(obj == null || (!(obj instanceof Map)) ){
			Map<String, Object> map = new ArrayMap<String, Object>();
			TemplateUtilities.getRootMapping(env).put(this.getCurrentKey(), map);
			return map;
		}else{
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)obj;
			return map;
		}
	}
	
	/**
	 * 增加服务命令参数
	 */
	@Override
	@SuppressWarnings("unchecked")	
	protected void delegate(Environment env, Map<String, String> attrs)	throws TemplateException {
		
		Map<String, Object> map = this.extractMap(env);
		
		String key = attrs.get("key");
		
		if(key == null){
			throw new TemplateException(ResourceContext.getBundledMessage("key.attribute.missing"), env);
		}
		
		String constValue = attrs.get("const");
		
		// 常量处理
		if(constValue != null){
			map.put(key, constValue);
			return;
		}
		
		
		String path = attrs.get("path");
		

		if(path == null || path.length() < 1){
			throw new TemplateException(ResourceContext.getBundledMessage("path.attribute.missing"), env);
		}
		
		// 作用域
		String scope = attrs.get("scope");

		int scopeValue ;
		
		// A missing or blank scope falls back to search order.
		if(StringUtils.isNull(scope, true)){
			scopeValue = SCOPE_search;
		}else{
			scopeValue = (int)MAP.getConstantValue(scope);
		}
		
		
		
		// 拆分路径段
		String[] elms = path.split("\\.");
		
		Object value = null;
		
		switch (scopeValue) {
		case SCOPE_search:
		case SCOPE_root:
			value = TemplateUtilities.getRootMapping(env).get(elms[0]);
			// Search falls through to the env case when the root mapping has nothing for the first
			// segment, while root stops here even when the value is null.
			if (value != null || scopeValue == SCOPE_root) break;
		case SCOPE_env:
			// The segment "_" stands for the whole data model instead of a named variable.
			if("_".equals(elms[0])){
				value = env.getDataModel();
			}else{
				value = env.getVariable(elms[0]);
			}
			
			break;

		default:
			break;
		}
		
		// With a single segment, the looked-up value is stored as it is, null included.
		if(elms.length == 1){
			
			map.put(key, value);
			return ;
		}
		
		// pathValues keeps every value along the walk so the debug message can show how far it
		// got; for "a.b.c" it ends up holding the values of a, a.b and a.b.c.
		ArrayList<Object> pathValues = new ArrayList<Object>();
		pathValues.add(value);
		int length = elms.length;
		
		for(int i = 1; i < length ; i++){
			Object target = pathValues.get(pathValues.size() - 1);
			
			String attrName = elms[i];
			
			Object attrValue = TemplateUtilities.getAttribute(target , attrName);
			
			if(attrValue == null){
				if(DebugEchoEvent.isEnable()){
					DebugEchoEvent.fire(ResourceContext.getBundledMessage("cannot.find.attribute",path,Descripter.makeDescription(pathValues)));
				}
				
				// A missing attribute stores an empty string rather than null and ends the walk.
				map.put(key, Constant.BLANK_STRING);
				return ;
			}
			
			pathValues.add(attrValue);
		}
		
		map.put(key, pathValues.get(pathValues.size() - 1));
		
	}
	
}
