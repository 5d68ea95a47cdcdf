package world.dragon.lang;

/**
 * 克隆函数抽象
 * 
 * @param <T> 目标对象
 */
public interface ICloneable<T> {

	/**
	 * Returns a copy as T; how deep the copy goes is up to implementations.
	 */
	public T getClone();
}
