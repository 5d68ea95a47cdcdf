package world.dragon.async;

/**
 <p>Resource monitoring 을 위한 interface</p>
 <p>
 {@link HeartBeatMonitor}에 감시 대상으로 등록되는 class는 이 interface를 구현해야 한다.
 </p>
 */
public interface MonitorTarget
{
	/**
	 * 
	 * @return true 을 return하면 감시 대상에서 삭제된다.
	 */
	boolean monitor();
}
