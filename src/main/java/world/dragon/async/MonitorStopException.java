package world.dragon.async;

/**
 <p>즉시 감시 작업을 정지 시키기 위한 exception</p>
 */
public final class MonitorStopException extends RuntimeException
{
	/**
	 * Shared instance that can be thrown without allocation; HeartBeatMonitor logs its message and
	 * drops the target.
	 */
	public static final MonitorStopException REJECT = new MonitorStopException("");

	private static final long serialVersionUID = -6475503140876426897L;

	public MonitorStopException(String message)
	{
		super(message);
	}
}
