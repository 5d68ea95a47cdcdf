package world.dragon.common.digest;

import java.util.ArrayList;

import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;

/**
 * 복합 digestion 을 위해 외부 xml trunk digestion 발생에 따른 이벤트 발생.
 */
@Deprecated
public final class DigestEventBroker
{
	/**
	 * singleton
	 */
	public static final DigestEventBroker getBroker()
	{
		return broker;
	}
	
	
	/**
	 * Created eagerly when the class loads, so getBroker never returns null.
	 */
	private static final DigestEventBroker broker = new DigestEventBroker();
	
	
	/**
	 * Listener list. 
	 * 이 list 의 읽기는 lock 을 걸지 않는다.
	 */
	private final ArrayList<DigestEventListener> listeners =
		new ArrayList<DigestEventListener>();

	
	/**
	 * object 생성 event
	 */
	private static final int TYPE_CREATE = 0;

	
	private DigestEventBroker()
	{
		
	}
	
	
	/**
	 * event listener 등록
	 * @param listener
	 */
	public final synchronized void registListener(DigestEventListener listener)
	{
		// Duplicates (by equals) are logged and ignored, so a listener is never notified twice per
		// event.
		if( this.listeners.contains(listener) )
		{
			//중복 등록됨!!
			CommonLogGW.warn(ResourceContext.getBundledMessage(
					"digest.listener.regist.duplicated", listener.toString()
				));
			
			return;
		}
		
		this.listeners.add(listener);
	}
	
	
	/**
	 * event listener 제거
	 * @param listener
	 */
	public final synchronized void removeListener(DigestEventListener listener)
	{
		// Removing an unregistered listener only logs a warning.
		if( this.listeners.remove(listener) )
		{
			return;
		}
		
		//없는 Listener!!
		CommonLogGW.warn(ResourceContext.getBundledMessage(
				"digest.listener.remove.fail", listener.toString()
			));
	}
	
	
	/**
	 * create event fire
	 * @param obj
	 */
	public final void eventCreate(Object obj)
	{
		this.call(obj, TYPE_CREATE);
	}
	
	/**
	 * 
	 * @param obj
	 * @param type
	 */
	private final void call(Object obj, int type)
	{
		ArrayList<DigestEventListener> list = this.listeners;
		// The size is read once, so a listener registered while a call is running is not notified
		// of that event.
		final int length = list.size();
		
		for(int i=0;i<length;i++)
		{
			DigestEventListener listener = list.get(i);
			
			switch(type)
			{
				// TYPE_CREATE is the only event type; any other value notifies no listener.
				case TYPE_CREATE :
					listener.eventCreate(obj);
					break;
			}
		}
	}
}
