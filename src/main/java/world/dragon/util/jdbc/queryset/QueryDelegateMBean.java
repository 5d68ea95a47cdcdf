/*
 * Management interface that runs a delegate query model by ID with a selector.
 */
package world.dragon.util.jdbc.queryset;

import world.dragon.util.ISelector;

/**
 * ModelQuery模型查询组件的MBead接口.
 * 此接口定义了其属性,操作和事件.
 */
public interface QueryDelegateMBean {
	public static final String OBJECT_NAME_PREFIX = "delegate.query" + ":agent=";
	public Object executeDelegateQuerySetModel(String modelId, ISelector selector);
}
