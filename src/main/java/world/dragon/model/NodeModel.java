package world.dragon.model;

import world.dragon.util.ClassConstantsMap;

/**
 * 模型节点, 管理节点与前驱、后驱桥接模型之间的连接关系
 * */
public interface NodeModel extends ChildModel{
	
	/**
	 * 源桥接单元和节点单元连接关系发生变化
	 * */
	public static final String EVENT_SOURCE_CONNECTION_MODIFY =
		"~source~bridge~modify~";
	
	/**
	 * 目标桥接单元和节点单元连接关系发生变化
	 * */
	public static final String EVENT_TARGET_CONNECTION_MODIFY = 
		"~target~bridge~modify~";
	
	/**
	 * 前驱桥接节点个数必须为0, 后驱桥接节点个数必须为0
	 * */
	public static final int CONNECTION_POLICY_NONE = 00;
	
	/**
	 * 前驱桥接节点个数必须为1, 后驱桥接节点个数必须为1
	 * 一对一
	 * */
	public static final int CONNECTION_POLICY_ONE_TO_ONE = 01;
	
	/**
	 * 前驱桥接节点个数必须为1, 后驱桥接节点个数必须为0
	 * 一对零
	 * */
	public static final int CONNECTION_POLICY_ONE_TO_ZERO = 02;
	
	/**
	 * 前驱桥接节点个数必须为0, 后驱桥接节点个数必须为1
	 * 零对一
	 * */
	public static final int CONNECTION_POLICY_ZERO_TO_ONE = 03;
	
	/**
	 * 前驱桥接节点个数至少为1, 后驱桥接节点个数必须为1
	 * 多对一
	 * */
	public static final int CONNECTION_POLICY_ONE_MORE_TO_ONE = 04;
	
	/**
	 * 前驱桥接节点个数必须为1, 后驱桥接节点个数至少为1
	 * 一对多
	 * */
	public static final int CONNECTION_POLICY_ONE_TO_ONE_MORE = 05;
	
	/**
	 * 该常量名称映射表
	 * */
	public static final ClassConstantsMap CONNECTION_POLICY_NAME =
		new ClassConstantsMap(NodeModel.class, "CONNECTION_POLICY_");
	
	/**
	 * 节点上附带着的前驱桥接列表
	 * */
	@AttributeField(type = 4)
	public static final String INPUT_BRIDGES = "input-bridges";
	
	/**
	 * 节点上附带有的后驱桥接列表
	 * */
	@AttributeField(type = 4)
	public static final String OUTPUT_BRIDGES = "output-bridges";
	
	/**
	 * 节点连接需要遵从的策略
	 * */
	@AttributeField(type = 1)
	public static final String NODE_CONNECT_POLICY = "node-connect-policy";
	
	/**
	 * 前驱桥接列表是否发生修改, 为true时在获得前驱桥接实例列表时重新构造该列表, 构造后赋值为false
	 * */
	@AttributeField(type = 2, serialize = false)
	public static final String INPUT_BRIDGE_MODIFY = "input-bridge-modify";
	
	/**
	 * 节点上附带着的前驱桥接实例列表
	 * */
	@AttributeField(type = 4, component = BridgeModel.class, serialize = false)
	public static final String INPUT_BRIDGE_INSTANCES = "input-bridge-instances";
	
	/**
	 * 后驱桥接列表是否发生修改, 为true时在获得后驱桥接实例列表时重新构造该列表, 构造后赋值为false
	 * */
	@AttributeField(type = 2, serialize = false)
	public static final String OUTPUT_BRIDGE_MODIFY = "output-bridge-modify";
	
	/**
	 * 节点上附带有的后驱桥接实例列表
	 * */
	@AttributeField(type = 4, component = BridgeModel.class, serialize = false)
	public static final String OUTPUT_BRIDGE_INSTANCES = "output-bridge-instances";
	
	/**
	 * NodeModel失效的时候把关联的BridgeModel备份到该属性上
	 * NodeModel启用的时候使用该属性上的BridgeModel重新实现启用 
	 * */
	@AttributeField(type = 4, component = BridgeModel.class, serialize = false)
	public static final String DEACTIVATE_BRIDGE_BACKUP = "DEACTIVATE_BRIDGE_BACKUP";
}
