package world.dragon.lang;

/**
 * 可销毁的实例
 *
 */
public interface Destroyable {

	/**
	 * 销毁当前实例
	 */
	public void destroy();

}
