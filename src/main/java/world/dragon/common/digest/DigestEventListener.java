package world.dragon.common.digest;

/**
 * 복합 digestion 을 위해 사용되는 listener
 */
@Deprecated
public interface DigestEventListener
{
	/**
	 * 새로운 object 가 생성될 때마다 이벤트 발생.
	 * @param obj
	 */
	void eventCreate(Object obj);
}
