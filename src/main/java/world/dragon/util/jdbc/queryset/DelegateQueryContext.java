/*
 * Singleton registry of DelegateQuery models, keyed by query-set name and also grouped by an
 * optional prefix. The delegate ID is split at a colon. With a prefix, the part after the colon is
 * the name and the part before it is the group; without one, the whole ID is the name. Lookups by
 * name feed executeQuery and executeUpdate, and both maps are guarded by locking on the map
 * itself.
 */
package world.dragon.util.jdbc.queryset;

import java.util.ArrayList;
import java.util.HashMap;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.StringUtils;

/**
 * 交换SQL查询语句模型管理器.
 */
public final class DelegateQueryContext {
	private static final DelegateQueryContext context = new DelegateQueryContext();
	
	public static DelegateQueryContext getContext(){
		return context;
	}
	
	private final HashMap<String, DelegateQuery> hash = new HashMap<String, DelegateQuery>();
	private final HashMap<String, ArrayList<DelegateQuery>> group 
		= new HashMap<String, ArrayList<DelegateQuery>>();
	
	private DelegateQueryContext(){
		//单例
	}
	
	/**
	 * 注册查询语句.
	 * @param model DelegateQuery
	 */
	public final void registQuerySet(DelegateQuery model){
		String[] elms = StringUtils.splitStringByChar(
			model.getStringAttribute(DelegateQuery.DELEGATE_ID), ':', true);
		// For example, ID grp:q1 gives name q1 in group grp, while ID q1 gives name q1 and no
		// group.
		String querysetName = elms.length > 1 ? elms[1] : elms[0];
		
		synchronized(hash){
			// A repeated name replaces the earlier model and the duplicate is only logged.
			DelegateQuery dummy = hash.put(querysetName, model);
			if(dummy != null){
				CommonLogGW.info(ResourceContext.getBundledMessage("duplicate.key"
						, model.getStringAttribute(DelegateQuery.DELEGATE_ID)
						, model.toString()));
			}
		}
		
		String groupId = (elms.length > 1) ? elms[0] : null;
		if(groupId != null) {
			synchronized(group) {
				ArrayList<DelegateQuery> list = group.get(groupId);
				if(list == null) {
					list = new ArrayList<DelegateQuery>();
					group.put(groupId, list);
				}
				// Group lists are never de-duplicated, so re-registering the same ID appends the
				// model again.
				list.add(model);
			}
		}
	}
	
	final DelegateQuery[] BLANK_QUERY = new DelegateQuery[0];
	public final DelegateQuery[] getQueryByGroup(String groupId) {
		synchronized(group) {
			ArrayList<DelegateQuery> list = group.get(groupId);
			// A missing group returns the shared empty array; otherwise a new array copy is
			// returned, so callers cannot change the stored list.
			return list == null ? BLANK_QUERY : list.toArray(new DelegateQuery[list.size()]);
		}
	}
	
	public final DelegateQuery lookupQuerySet(String querysetName){
		DelegateQuery model;
		synchronized(hash){
			model = hash.get(querysetName);
			if(model == null){
				// A missing name is reported through ExceptionGW, and null is returned if that
				// call returns.
				ExceptionGW.filterMessage(-1, 
						ResourceContext.getBundledMessage("query.set.not.found", querysetName));
			}//end if
		}
		
		return model;
	}
	
	public final world.dragon.util.ISheet executeQuery(String modelId, world.dragon.util.ISelector selector){
		return lookupQuerySet(modelId).executeQuery(selector);
	}
	
	public final int executeUpdate(String modelId, world.dragon.util.ISelector selector){
		return lookupQuerySet(modelId).executeUpdate(selector);
	}
}
