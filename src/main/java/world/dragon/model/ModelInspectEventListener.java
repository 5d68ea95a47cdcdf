package world.dragon.model;

/**
 * 模型检查事件侦听器
 * */
public interface ModelInspectEventListener {
	/**
	 * 模型检查事件回调
	 * */
	public void event(ModelInspectEvent inspectEvent);
}
