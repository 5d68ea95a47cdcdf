package world.dragon.util;

import java.util.Map;

/**
 * Attribute holder that publishes change events and a read-only map of its attributes.
 */
public interface AttributeInstance extends AttrBase {

	/* 객체의 AttributeEvent 를 수신할 리스너를 등록합니다. */
	public void registEventListener(AttributeInstanceEventListener listener);

	/* 객체의 AttributeEvent 를 수신할 리스너를 제거합니다. */
	public void removeEventListener(AttributeInstanceEventListener listener);
	
	/* 현재 객체관리 특성을 포함한 map 을 반환합니다. */
	public Map<String, Object> getExportMap();
}
