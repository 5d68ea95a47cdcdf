package world.dragon.model;

/**
 * 包模型
 * */
public interface PackageModel extends ContainerModel {

	/**
	 * 表明当前包为单流结构
	 * 即当前包的前驱桥接标识和后驱桥接标识个数至多为1
	 * */
	public static final byte PACKAGE_TYPE_SINGLE = 0;
	
	/**
	 * 表明当前包为多流结构
	 * 即当前包内部由多个节点组成, 每个节点之前有关联
	 * 每个节点的前驱桥接标识和后驱桥接标识也有关联
	 * */
	public static final byte PACKAGE_TYPE_SEQUENCIAL = 1;
	
	/**
	 * 表明当前包为多节点结构
	 * */
	public static final byte PACKAGE_TYPE_MULTI_NODE = 2;
}
