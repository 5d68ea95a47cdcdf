package world.dragon.io;

/**
 * 为被序列化的接口提供存根实例。
 */
public interface StreamSerializableStub<T extends StreamSerializable> {

	/**
	 * 获取一个存根的实例.
	 * 
	 * @return T
	 */
	T getStub();

	/**
	 * 校验指定的实例。
	 * 
	 * @param serial
	 *            T
	 */
	void validateInstance(T serial);

}
