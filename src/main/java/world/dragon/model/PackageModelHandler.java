package world.dragon.model;

import java.util.List;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;

/**
 * 包模型处理器
 * */
public final class PackageModelHandler extends ModelHandler<PackageModel>{

	/**
	 * 获得当前包中桥接模型的个数
	 * @param pkg 当前包模型
	 * @return 桥接模型个数
	 * */
	public final static int getBridgeInstanceSize(
			PackageModel pkg){
		ArrayMap<String, ChildModel> map =
			ContainerModelHandler.extractChildrenMap(pkg);
		int length = map.size();
		int count = 0;
		ChildModel child;
		for(int i = 0; i < length; i++){
			child = map.getValueByIndex(i);
			// Only BridgeModel children are counted.
			if(child instanceof BridgeModel)count++;
		}
		return count;
	}
	
	/**
	 * 获得一个NodeModel的列表, 该列表要求这些Node为处理单元
	 * @param pkg 当前包模型
	 * @param list 被修改的列表
	 * */
	public final static void extractChildNodeMap(
			PackageModel pkg,
			List<ChildModel> list){
		ArrayMap<String, ChildModel> map =
			ContainerModelHandler.extractChildrenMap(pkg);
		int length = map.size();
		ChildModel child;
		for(int i = 0; i < length; i++){
			child = map.getValueByIndex(i);
			// Every non-bridge child is appended. The list is not cleared first, so the caller's
			// existing entries stay.
			if(!(child instanceof BridgeModel))
				list.add(child);
		}
	}
	
	/**
	 * 查找处理单元序列中指定id的bridge模型
	 * @param pkg 当前包模型
	 * @param id 被查找的id
	 * @return 查找结果, 若找不到则返回null
	 * */
	public final static BridgeModel lookupTransition(PackageModel pkg, String id){
		
		//获得当前id指向的子模型
		ChildModel child = ContainerModelHandler.lookupChild(pkg, id);
		
		//child为null的情况下返回null
		if(child == null)return null;
		
		//如果查找到的子模型为BridgeModel的实例, 则返回
		if(child instanceof BridgeModel){
			return (BridgeModel)child;
		}
		
		//查询到的子模型不是BridgeModel类型, 报告错误
		ExceptionGW.filterMessage(
				131071,
				ResourceContext
				.getBundledMessage("transition.lookup.result.is.not.bridge.instance",
				child.getClass().getName()));
		return null;
	}
	
	/**
	 * 把tran单元注册到当前的解析对象上
	 * @param pkg 当前包模型
	 * @param tran 被注册转移单元
	 * */
	public final static void registTransition(PackageModel pkg, BridgeModel tran){
		// Registering the child and binding it to both nodes happen under the package lock.
		synchronized(pkg){

			BridgeModel bridge = tran;

			//注册子模型
			ContainerModelHandler.registChildren(pkg, bridge);
			
			/* 绑定当前转移桥接到注册节点上 */
			BridgeModelHandler.bindSourceNode(bridge);
			BridgeModelHandler.bindTargetNode(bridge);
		}
	}
	
	/**
	 * 删除解析器上的指定的转移单元
	 * @param pkg 当前包模型
	 * @param tran 需要被删除的转移单元
	 * */
	public final static void removeTransition(PackageModel pkg, BridgeModel tran) {
		
		/* 取消当前转移桥接在绑定的两节点上的注册 */
		BridgeModelHandler.unbindSourceNode(tran);
		// Removal mirrors registration in reverse: the bridge is unbound from both nodes, then
		// removed as a child.
		BridgeModelHandler.unbindTargetNode(tran);
		
		//移除子模型
		ContainerModelHandler.removeChild(pkg, tran);
	}

}
