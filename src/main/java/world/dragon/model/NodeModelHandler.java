/*
 * Supplies node-specific behaviour for defaults, creation, activation, deactivation, change
 * handling and inspection, and each of these ends by delegating to ModelHandler. A node stores its
 * bridges twice: as id lists (input-bridges, output-bridges) and as cached BridgeModel instance
 * lists. getConnectionList rebuilds a cached list from the parent package whenever the matching
 * modify flag is true. valueChanged sets those flags when an id list changes, so binding and
 * unbinding edit only the id lists and the instances catch up lazily. Bridges point back to nodes
 * by name, target-node-name for inputs and source-node-name for outputs, and syncBridgeModel keeps
 * those names equal to the node id.
 */
package world.dragon.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;

/**
 * 节点模型处理器
 * 该处理器需要处理模型的一些特定行为
 * */
public final class NodeModelHandler extends ModelHandler<NodeModel>{

	//是否开启NodeModel的内部调试日志开关
	private final static boolean INNER_DEBUG = false;
	
	/**
	 * 节点模型启用前重新启用backup中的bridge
	 * */
	public final void modelActivate(NodeModel model) {
		
		//获得bridge备份
		List<BridgeModel> backup = model.getListAttribute(NodeModel.DEACTIVATE_BRIDGE_BACKUP, true);
		
		//启用备份中的每个bridge
		for(BridgeModel bridge : backup)bridge.activate();
		
		// Bridges are reactivated before the superclass activates the node. The backup list is
		// kept and is only replaced on the next deactivation.
		super.modelActivate(model);
	}
	
	/**
	 * 节点模型被关闭时备份链接在其上的bridge到backup属性上
	 * */
	public final void modelDeactivate(NodeModel model){
		
		//获得接口备份中bridge的临时引用
		List<BridgeModel> backup = model.getListAttribute(NodeModel.DEACTIVATE_BRIDGE_BACKUP, true);
		
		//清空备份后重新填入当前连接的bridge
		backup.clear();
		// The backup uses resolved instances, not ids, so a bridge whose id no longer resolves in
		// the parent is neither backed up nor deactivated. Inputs are placed before outputs.
		backup.addAll(getConnectionList(model, true));
		backup.addAll(getConnectionList(model, false));
		
		//逐个关闭bridge
		for(BridgeModel bridge : backup)bridge.deactivate();
		
		super.modelDeactivate(model);
	}
	
	/**
	 * 同步节点上连接的bridgemodel与该节点之间的关系
	 * */
	public final void syncAttributeRelation(NodeModel model) {

		/* 首先修改连接在该节点上的bridge修改该到当前节点 */
		syncBridgeModel(model, true);
		syncBridgeModel(model, false);
		
		super.syncAttributeRelation(model);
	}
	
	/**
	 * 同步处理bridge与节点之间的关系
	 * @param model 当前节点模型
	 * @param input 是否是前驱bridge
	 * */
	private final void syncBridgeModel(NodeModel model, boolean input){

		List<BridgeModel> bridges = getConnectionList(model, input);
		
		int inputLength = bridges.size();
		BridgeModel bridge;
		String tmpName;
		for(int i = 0; i < inputLength; i++){
			bridge = bridges.get(i);
			// An input bridge ends at this node, so its target-node-name must hold the node id; an
			// output bridge starts here, so its source-node-name must. Only names that differ are
			// rewritten.
			tmpName = input ? bridge.getStringAttribute("target-node-name")
			: bridge.getStringAttribute("source-node-name");
			
			//如果bridge中保持的节点名称与当前节点名称不同, 则进行设置.
			if(!tmpName.equals(model.getId()))
				if(input)bridge.setAttribute("target-node-name", model.getId());
				else bridge.setAttribute("source-node-name", model.getId());
		}
	}
	
	/**
	 * Both modify flags default to true, so the first getConnectionList call on a new node builds
	 * its instance lists. The policy defaults to CONNECTION_POLICY_NONE, which expects no bridges
	 * at all.
	 */
	public final Object getDefaultAttribute(NodeModel model, String key) {
		if(NodeModel.NODE_CONNECT_POLICY.equals(key))
			return Integer.valueOf(NodeModel.CONNECTION_POLICY_NONE);
		if(NodeModel.INPUT_BRIDGES.equals(key))
			return new ArrayList<String>();
		if(NodeModel.OUTPUT_BRIDGES.equals(key)) 
			return new ArrayList<String>();
		if(NodeModel.DEACTIVATE_BRIDGE_BACKUP.equals(key))
			return new ArrayList<String>();
		if(NodeModel.INPUT_BRIDGE_INSTANCES.equals(key))
			return new ArrayList<String>();
		if(NodeModel.OUTPUT_BRIDGE_INSTANCES.equals(key))
			return new ArrayList<String>();
		if(NodeModel.INPUT_BRIDGE_MODIFY.equals(key))
			return Boolean.valueOf(true);
		if(NodeModel.OUTPUT_BRIDGE_MODIFY.equals(key))
			return Boolean.valueOf(true);
		return super.getDefaultAttribute(model, key);
	}

	/**
	 * 节点模型创建是调用
	 * */
	public void modelCreate(NodeModel model) {

		/* 注册变化属性 */
		model.registFixedAttribute(NodeModel.INPUT_BRIDGES);
		model.registFixedAttribute(NodeModel.OUTPUT_BRIDGES);
		
		model.registFixedAttribute(NodeModel.INPUT_BRIDGE_INSTANCES);
		model.registFixedAttribute(NodeModel.OUTPUT_BRIDGE_INSTANCES);
		
		super.modelCreate(model);
	}

	/**
	 * 节点模型属性发生修改时需要进行修改标记
	 * */
	public void valueChanged(NodeModel model,
			String key, int type, 
			Object targetValue, Object targetOption,
			Object addValue, Object addOption) {
		
		/* bridge修改的处理 */
		if(NodeModel.INPUT_BRIDGES.equals(key))model.setAttribute(
				NodeModel.INPUT_BRIDGE_MODIFY, true);
		// As with inputs, a change to the output id list only marks the instance cache stale;
		// getConnectionList does the lookup later.
		if(NodeModel.OUTPUT_BRIDGES.equals(key))model.setAttribute(
				NodeModel.OUTPUT_BRIDGE_MODIFY, true);
		
		//调整所有连接在该节点上的bridge的属性
		if("model-id".equals(key) && addValue != null)
			syncAttributeRelation(model);
		
		super.valueChanged(model, key, type, targetValue, targetOption,
				addValue, addOption);
	}

	/**
	 * 对桥接数量的检查
	 * */
	public void modelInspect(NodeModel model) {

		/* 首先对连接桥接的数量进行检查 */
		int sourceLength = getInputConnections(model).size();
		int targetLength = getOutputConnections(model).size();
		int policy = getConnectionPolicy(model);
		// Counts come from the id lists, not from resolved instances. error starts true, and each
		// known policy clears it only when both counts fit. For example, ONE_MORE_TO_ONE with 3
		// inputs and 1 output passes, while 0 inputs fails.
		boolean error = true;
		switch(policy){
		case NodeModel.CONNECTION_POLICY_NONE:
			if(sourceLength == 0 && targetLength == 0)
				error = false;
			break;
		case NodeModel.CONNECTION_POLICY_ONE_TO_ONE:
			if(sourceLength == 1 && targetLength == 1)
				error = false;
			break;
		case NodeModel.CONNECTION_POLICY_ONE_TO_ZERO:
			if(sourceLength == 1 && targetLength == 0)
				error = false;
			break;
		case NodeModel.CONNECTION_POLICY_ZERO_TO_ONE:
			if(sourceLength == 0 && targetLength == 1)
				error = false;
			break;
		case NodeModel.CONNECTION_POLICY_ONE_MORE_TO_ONE:
			if(sourceLength > 0 && targetLength == 1)
				error = false;
			break;
		case NodeModel.CONNECTION_POLICY_ONE_TO_ONE_MORE:
			if(sourceLength == 1 && targetLength > 0)
				error = false;
			break;
		// An unknown policy reports its own event and clears error, so such a node yields one
		// event, not two.
		default:
			error = false;
			ModelContext.fireInspectEvent(
					new ModelInspectEvent(model, 
							131071,
							ResourceContext
							.getBundledMessage("invalid.node.connection.policy.type", policy + ""), null));
		}
		
		//如果出现错误, 则触发检查事件
		if(error)
			ModelContext.fireInspectEvent(
					new ModelInspectEvent(model, 
							131071,
							ResourceContext
							.getBundledMessage("invalid.node.connection.count",
									(String)NodeModel
									.CONNECTION_POLICY_NAME
									.getMap().getKey(Long.valueOf(policy)),
									sourceLength + "", 
									targetLength + ""), null));
		
		super.modelInspect(model);
	}
	
	
	

	/**
	 * 获得节点的前驱或后驱桥接id列表
	 * */
	public final static List<String> extractConnectionList(NodeModel node, boolean input){
		return node.getListAttribute(
				input ? NodeModel.INPUT_BRIDGES 
				: NodeModel.OUTPUT_BRIDGES, true);
	}
	
	/**
	 * 把tran单元作为前驱或后驱桥接附加到node上
	 * */
	public static final void bindTransition(NodeModel node, 
			boolean input, BridgeModel tran){
		// A plain bind is not a rebuild, so a duplicate is reported and the connection event
		// fires.
		bindTransition(node, input, tran, false);
	}
	
	/**
	 * 把tran单元作为前驱或后驱桥接附加到node上
	 * rebuild 为true时进行快速连接重建, 不触发模型事件, 且忽略重复注册
	 * */
	public final static void bindTransition(NodeModel node, 
			boolean input, BridgeModel tran, boolean rebuild){
		// Locking the node keeps the contains check and the add together, so two bindTransition
		// calls on one node cannot both pass the duplicate check for the same id.
		synchronized(node){
			
			//设置tran单元绑定的node单元的名称
			tran.setAttribute(input ? "target-node-name"
					: "source-node-name", node.getId());
			
			//应对bridge单元的绑定同步化
			String tranId = tran.getId();
			// The bridge's node name is set before this check, so a duplicate bind still rewrites
			// it. On a duplicate, a rebuild returns silently; otherwise it is reported through
			// ExceptionGW and the list is not touched.
			if(node.containListAttribute(input ? 
					NodeModel.INPUT_BRIDGES 
					: NodeModel.OUTPUT_BRIDGES, tranId)){
				if(rebuild)
					return;
				ExceptionGW.filterMessage(
						131071,
						ResourceContext.getBundledMessage("try.duplicate.regist",
						node.toString() , tranId));
				return;
			}
				
			// After the id is added, an input bridge raises EVENT_SOURCE_CONNECTION_MODIFY and an
			// output bridge raises EVENT_TARGET_CONNECTION_MODIFY; a rebuild raises neither.
			node.addListAttribute(input ? 
					NodeModel.INPUT_BRIDGES 
					: NodeModel.OUTPUT_BRIDGES, tranId, -1);
			
			/* 产生改变node附加桥接列表事件 */
			if(!rebuild)
				node.fireModelChanged(input ? 
						NodeModel.EVENT_SOURCE_CONNECTION_MODIFY
						: NodeModel.EVENT_TARGET_CONNECTION_MODIFY);
		}
	}
	
	/**
	 * 把tran单元从node的前驱或后驱桥接中取出
	 * @param emptyWarning 当remove结果为空时是否进行warning打印
	 * */
	public final static void unbindTransition(NodeModel node,
			boolean input, BridgeModel tran, 
			boolean emptyWarning){
		String tranId = tran.getId();
		
		// A null result is taken to mean the id was not in the list; only then, and only when
		// emptyWarning is set, is a warning logged.
		Object dummy = node.removeListAttribute(input ?
				NodeModel.INPUT_BRIDGES
				: NodeModel.OUTPUT_BRIDGES, tranId);
		
		//如果dummy不存在则打印警告信息
		if(dummy != null)
			return;
		
		if(emptyWarning)
			CommonLogGW.warn(
					ResourceContext.getBundledMessage("try.unbind.unregist.bridge",
					node.toString(), tranId));
	}
	
	/**
	 * 把tran单元中前驱桥接附加到node上
	 * */
	public final static void bindInputTransition(NodeModel model,
			BridgeModel tran){
		bindTransition(model, true, tran);
	}

	/**
	 * 绑定一个出口桥接单元 tran 到 node节点上
	 * @param model 被绑定的node单元
	 * @param tran 被绑定的桥接单元
	 * */
	public final static void bindOutputTransition(NodeModel model,
			BridgeModel tran){
		bindTransition(model, false, tran);
	}
	
	/**
	 * 把tran单元中出口桥接从node上取出
	 * */
	public final static void unbindOutputTransition(NodeModel model,
			BridgeModel tran){
		unbindTransition(model, false, tran, true);
	}
	
	
	public final static void setParent(NodeModel model, PackageModel parent){
		model.setAttribute("child-parent", parent);
	}
	
	/**
	 * While this is null, getConnectionList returns an empty list, so a node without a parent has
	 * no resolved bridges.
	 */
	public final static PackageModel getParent(NodeModel model){
		return (PackageModel)model.getAttribute("child-parent");
	}
	
	public final static int getConnectionPolicy(NodeModel model){
		return model.getNumericAttribute(NodeModel.NODE_CONNECT_POLICY).intValue();
	}
	
	public final static void setConnectionPolicy(NodeModel model, int policy){
		// Only values found among the CONNECTION_POLICY_ constants, looked up as Long, are
		// accepted, that is 0 to 5. A value such as 7 is reported through ExceptionGW and the
		// stored policy is left unchanged.
		if(NodeModel.CONNECTION_POLICY_NAME
				.getMap()
				.containsValue(Long.valueOf(policy)))
			model.setAttribute(NodeModel.NODE_CONNECT_POLICY, policy);
		
		else
			//无效的桥接链接类型
			ExceptionGW.filterMessage(
					131071,
					ResourceContext
					.getBundledMessage("attribute.value.invalid",
					NodeModel.NODE_CONNECT_POLICY, policy + ""));
	}
	
	/**
	 * 获得node节点的前驱桥接id列表
	 * */
	public final static List<String> getInputConnections(NodeModel model){
		return extractConnectionList(model, true);
	}
	
	/**
	 * 获得node节点的后驱桥接id列表
	 * */
	public final static List<String> getOutputConnections(NodeModel model){
		return extractConnectionList(model, false);
	}
	
	/**
	 * 检查指定的节点中源bridge与输出列表是否可用或modify标识是否为true
	 * 如果不可用, 或者modify标识为true则重新检索所有名称对应的bridge实例并构造实例列表
	 * */
	public final static List<BridgeModel> getConnectionList(NodeModel model, boolean input){

		PackageModel parent = NodeModelHandler.getParent(model);
		
		//如果不存在父节点则返回一个空列表
		if(parent == null)return Collections.EMPTY_LIST;
		
		try{
			
			/* 桥连接映射是否发生变化 */
			boolean connectionListModify = model
			.getBooleanAttribute(input ? NodeModel.INPUT_BRIDGE_MODIFY
					: NodeModel.OUTPUT_BRIDGE_MODIFY);
			
			//没有变化, 则传回已构造的列表
			List<BridgeModel> connectionList = 
				model.getCheckedListAttribute(
						input ? NodeModel.INPUT_BRIDGE_INSTANCES
						: NodeModel.OUTPUT_BRIDGE_INSTANCES, -1);
			// The flag is read before the lock is taken. When it is true, the cached list is
			// cleared and refilled in id order under the node's lock, then the flag is set to
			// false so later calls reuse the cache.
			if(connectionListModify){
				//有变化则需要同步化把连接同步化后重新构造一份连接到model
				synchronized(model){
					connectionList.clear();
					List<String> names = extractConnectionList(model, input);
					int length = names.size();
					BridgeModel bridge;
					String name;
					for(int i = 0; i < length; i++){
						name = names.get(i);
						bridge = PackageModelHandler.lookupTransition(parent, name);
						if(bridge == null){
							CommonLogGW.warn(
									ResourceContext
									.getBundledMessage("cannot.find.bridge.model",
									parent.toString(), name));
							// An id with no bridge in the parent is removed from the list that
							// extractConnectionList returned. Stepping i and length back keeps the
							// next id from being skipped: with ids [a, b, c] and b missing, i
							// returns to 1 after the removal and points at c.
							names.remove(i);
							i--;
							length--;
							continue;
						}
						connectionList.add(bridge);
					}
					model.setAttribute(input ? NodeModel.INPUT_BRIDGE_MODIFY
							: NodeModel.OUTPUT_BRIDGE_MODIFY, false);
				}
			}
			return connectionList;
		}catch(Throwable thw){
			// Any Throwable here, including one from the lookup, is logged and an empty immutable
			// list is returned, so callers such as modelDeactivate simply see no bridges.
			CommonLogGW.error(
					ResourceContext
					.getBundledMessage("extract.connection.instance.list.error", 
					model.toString(), input + ""), thw);
			return Collections.EMPTY_LIST;
		}
	}
}
