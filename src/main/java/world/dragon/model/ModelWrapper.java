/*
 * Keeps an isolated copy of an AttributeModel: callers edit the clone returned by getModel, and
 * commit pushes the clone's attributes onto the original. Two inner listeners route change events
 * from both models into valueChanged, which acts only on event type 1 and splits by source. The
 * mode packs the master policy in the low byte and the clone policy in the second byte. The
 * committing flag, shared with the master listener, stops commit's own writes from echoing back
 * into the clone.
 */
package world.dragon.model;

import java.util.ArrayList;
import java.util.List;

import world.dragon.lang.CloseAdapter;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.AttributeInstanceEventListener;

/**
 * 模型包装器, 用来对一个模型克隆一份复制, 并进行读写控制, 达到隔离模型读写, 只在特殊时机同步到原模型上的功能.
 * 同步模型时把克隆模型中的属性同步到原模型
 * */
public final class ModelWrapper extends CloseAdapter{

	/* 主模型事件处理策略 */
	/**
	 * 主模型发生改变时, 把修改后的属性值复制到克隆模型上
	 * */
	public static final int MODE_MASTER_CHANGE_NOTIFY = 1;
	/**
	 * 主模型发生改变时, 通过异常网关报告不允许修改主模型
	 * */
	public static final int MODE_MASTER_CHANGE_DISABLE = 2;
	/* 屏蔽码 */
	public static final int MODE_MASTER_MASK = 0xff;
	
	/* 克隆模型事件处理策略 */
	/**
	 * 克隆模型修改触发时按照顺序维护一份属性修改列表, 当
	 * 进行提交操作时按该列表顺序在原模型上产生修改事件
	 * */
	public static final int MODE_CLONE_COMMIT_DEFAULT = 0x1 << 8;
	/**
	 * 克隆模型每次修改属性时, 直接把该属性同步到原模型上
	 * */
	public static final int MODE_CLONE_COMMIT_ON_EACH_ATTR = 0x2 << 8;
	/* 屏蔽码 */
	public static final int MODE_CLONE_MASK = 0xff << 8;
	
	//策略
	final int mode;
	//克隆模型中触发的属性修改列表
	final List<String> cloneUpdateAttrs;
	//原模型
	final AttributeModel model;
	//克隆的模型
	final AttributeModel clone;
	//主模型事件侦听器
	final MasterEventListener masterListener;
	//提交中, 主模型侦听器不处理提交自身的同步
	boolean committing;
	//克隆模型事件侦听器
	final CloneEventListener cloneListener;
	
	public ModelWrapper(AttributeModel model){
		// The default mode is 1 | 256 = 257: master edits are mirrored into the clone, and clone
		// edits are queued as keys for commit.
		this(model, MODE_MASTER_CHANGE_NOTIFY | MODE_CLONE_COMMIT_DEFAULT);
	}
	
	public ModelWrapper(AttributeModel model, int mode){
		super(true);
		this.model = model;
		this.mode = mode;
		// The clone is taken once here; later master edits reach it only through the master
		// listener.
		this.clone = ModelConstraintUtil.getClone(model, true);
		
		this.masterListener = new MasterEventListener();
		this.model.registEventListener(this.masterListener);
		
		this.cloneListener = new CloneEventListener();
		this.clone.registEventListener(this.cloneListener);
		
		// Only MODE_CLONE_COMMIT_DEFAULT gets a key list; with any other clone policy the field
		// stays null and commit stops after the bulk sync.
		if((mode & MODE_CLONE_MASK) == MODE_CLONE_COMMIT_DEFAULT)
			this.cloneUpdateAttrs = new ArrayList<String>();
		else
			this.cloneUpdateAttrs = null;
	}
	
	/**
	 * 获得原模型
	 * */
	public final AttributeModel getOriginalModel() {
		return this.model;
	}
	
	/**
	 * 获得克隆的模型
	 * */
	public AttributeModel getModel() {
		return this.clone;
	}

	/**
	 * 把克隆模型的属性同步到原模型上
	 * */
	public final void commit(){
		
		//首先同步全部属性到原模型
		this.committing = true;
		// committing is raised around syncFromModel so the master listener ignores the writes
		// commit makes itself; the finally resets it even if the sync throws.
		try {
			this.model.syncFromModel(this.clone);
		} finally {
			this.committing = false;
		}
		
		//无属性更新列表存在, 则已经同步, 无需额外的通知事件列表
		if(this.cloneUpdateAttrs == null)
			return;
		
		//按顺序触发回调事件
		List<String> attrs = new ArrayList<String>(this.cloneUpdateAttrs);
		// The keys are copied and cleared before firing, so clone edits made during firing are
		// kept for the next commit and do not alter this loop. A key edited twice is fired twice,
		// in edit order.
		this.cloneUpdateAttrs.clear();
		int length = attrs.size();
		String attr;
		for(int i = 0; i < length; i++){
			attr = attrs.get(i);
			this.model.fireModelChanged(attr);
		}
	}
	
	/**
	 * 获得原模型中的属性, 并复制到克隆模型上
	 * */
	public final Object getDefaultAttribute(String key){
		// Reads through getAttribute on the original and stores the result directly in the clone's
		// value map, so the clone then holds the original's current value for that key.
		Object value = this.model.getAttribute(key);
		this.clone.getValueMap().put(key, value);
		return value;
	}
	
	/**
	 * 关闭克隆器时清理侦听器
	 * */
	protected void innerClose() {
		// Only the master listener is removed; the clone keeps its own listener.
		this.model.removeEventListener(this.masterListener);
	}
	
	//模型修改事件回调, 分发具体行为
	final boolean valueChanged(boolean master, String key,
			int type, Object targetValue, 
			Object targetOption, Object addValue, 
			Object addOption) {
		
		//区分事件类型
		switch(type) {
		//属性修改事件
		case 1:
			//根据原模型和克隆模型进行不同的处理
			if(master)
				return this.masterValueChanged(key, 
						targetValue, targetOption, 
						addValue, addOption);
			else
				return this.cloneValueChanged(key,
						targetValue, targetOption,
						addValue, addOption);
		// Events of any type other than 1 are ignored.
		default:
			return true;
		}
	}
	
	//模型修改事件回调, 分发具体行为
	final boolean masterValueChanged(String key,
			Object targetValue,
			Object targetOption, Object addValue,
			Object addOption) {
		
		//根据主模型策略
		switch(this.mode & MODE_MASTER_MASK){
		
		//不允许修改主模型, 则抛出一个异常
		case MODE_MASTER_CHANGE_DISABLE:
			ExceptionGW.filterMessage(327679,
					ResourceContext
					.getBundledMessage("this.wrapper.is.cannot.change.master.mode",
							((this.mode & MODE_MASTER_MASK) >> 8) + ""));
			break;
			
		//如果允许修改主模型, 则直接把信息复制到克隆模型上, 并继续进行通知
		default:
			// The value is read again from the master rather than taken from the event arguments,
			// then written directly into the clone's value map.
			Object value = this.model.getAttribute(key);
			this.clone.getValueMap().put(key, value);
		}
		return true;
	}

	//克隆模型修改事件回调, 分发具体行为
	final boolean cloneValueChanged(String key,
			Object targetValue, Object targetOption,
			Object addValue, Object addOption) {
		
		//根据克隆模型上的策略
		switch(this.mode & MODE_CLONE_MASK){
		
		//如果需要按照修改顺序维护属性列表
		case MODE_CLONE_COMMIT_DEFAULT:
			// Keys are appended in edit order, duplicates included, so commit can replay them.
			this.cloneUpdateAttrs.add(key);
			break;

		//每次修改克隆模型, 直接同步到主模型 
		case MODE_CLONE_COMMIT_ON_EACH_ATTR:
			// Each edit is copied into the master's value map at once; commit still runs
			// syncFromModel but has no key list to replay.
			Object value = this.clone.getAttribute(key);
			this.model.getValueMap().put(key, value);
			break;
		}
		return true;
	}
	
	/**
	 * 修改原模型时触发的模型事件抓捕器
	 * */
	class MasterEventListener implements AttributeInstanceEventListener{

		/**
		 * 属性修改回调事件
		 * */
		public void valueChanged(String key, int type, 
		Object targetValue, Object targetOption, 
		Object addValue, Object addOption){
			// Events are suppressed while committing; see commit.
			if(!ModelWrapper.this.committing)
				ModelWrapper.this.valueChanged(true, key, type, targetValue, targetOption, addValue, addOption);
		}
	}

	/**
	 * 克隆模型的事件抓捕器
	 * */
	class CloneEventListener implements AttributeInstanceEventListener{

		/**
		 * 属性修改回调事件
		 * */
		public void valueChanged(String key, int type, 
				Object targetValue, Object targetOption, 
				Object addValue, Object addOption){
			ModelWrapper.this.valueChanged(false, key, type, targetValue, targetOption, addValue, addOption);
		}
	}
}
