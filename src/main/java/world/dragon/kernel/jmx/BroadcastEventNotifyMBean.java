/*
 * JMX management interface, registered under BEAN_NAME, that also emits notifications. Per event
 * name it reads, adds and removes int event types, starts a broadcast at a given interval, stops
 * it and reads a flag. The four string constants name the notification kinds.
 */
package world.dragon.kernel.jmx;

import javax.management.NotificationEmitter;
import javax.management.ObjectName;

import world.dragon.jmx.JMXUtil;

/**
 * 시스템내부 이벤트를 발생시키기위한 notify 설정을 관리하기위한 JMX 전용 서비스이다.
 * 
 * 
 * @see world.dragon.event.BroadcastEvent
 */
public interface BroadcastEventNotifyMBean extends NotificationEmitter {
	ObjectName BEAN_NAME = JMXUtil.parseObjectName("kernel:agent=event-notify", true);
	String START_NOTIFY_NAME = "START";
	String ALREADY_START_NOTIFY_NAME = "ALREADY_START";
	String STOP_NOTIFY_NAME = "STOP";
	String UNKNOWN_TYPE_NOTIFY_NAME = "UNKNOWN_TYPE";

	int[] types(String eventName);

	void addType(String eventName, int eventType);

	void removeType(String eventName, int eventType);

	void startEventBroadcast(String eventName, long interval);

	void stopEventBroadcast(String eventName);
	
	boolean flag(String eventName);
}
