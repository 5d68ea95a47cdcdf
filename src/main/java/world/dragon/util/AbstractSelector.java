/*
 * Base for ISelector implementations that routes the convenience overloads to a few core methods
 * and caches a text description. Writes and removals go through final wrappers. These call the
 * subclass's setObjectDel or removeObjectDel and then clear the cached description, even on
 * failure, so getDescription rebuilds it. toString shows the current record, one name/value entry
 * per line, through generateCurrentRecord.
 */
package world.dragon.util;

import java.io.IOException;

import world.dragon.lang.CloseAdapter;
import world.dragon.lang.Constant;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;

/**
 * {@link ISelector}基础实现
 */
public abstract class AbstractSelector extends CloseAdapter implements ISelector{
	

	/**
	 * 始终检测状态的构造方式
	 */
	protected AbstractSelector() {
		this(true);
	}
	
	/**
	 * 构造方式
	 * 
	 * @param check true 始终检测状态, false为不检测
	 */
	protected AbstractSelector(boolean check) {
		super(check);
	}

	public Object getObject(String key) {
		return this.getObject(key, null);
	}

	public final String getParameter(String key) {
		return this.getParameter(key, null);
	}

	public final String getParameter(String key, String defaultValue){
		// The default goes to getObject, and Descripter turns the result into text; only a null
		// result gives null.
		Object obj = this.getObject(key, defaultValue);
		
		return obj == null ? null : Descripter.makeDescription(obj);
	}

	public void setParameter(String key, String value, boolean force) {
		// String parameters are stored as plain objects through setObject, with no separate
		// storage.
		setObject(key , value , force);
	}

	public void setParameter(String key, String value) {
		setParameter(key , value , true);
	}

	public void setObject(String key, Object value) {
		setObject(key , value , true);
	}

	public boolean next() throws IOException {
		return this.next(null);
	}

	@Override
	public final String toString() {

		try {
			// A failure to read the record becomes the default object text plus the exception, so
			// toString never throws the IOException.
			return this.getCurrentRecordInfo();
		} catch (IOException e) {
			return super.toString() + "/" + e.toString();
		}
	}

	/**
	 * 内部关闭
	 * 
	 */
	@Override
	protected void innerClose() {
		
	}


	public final String getCurrentRecordInfo() throws IOException{
		StringBuffer desc = null;

		// The buffer comes from ResourceContext's pool and is given back in finally, even when
		// generateCurrentRecord throws.
		try{
			desc = ResourceContext.getAppendable();
			generateCurrentRecord(0, desc);
			return desc.toString();
		}finally{
			ResourceContext.recycleAppendable(desc);
		}
	}
	
	public void generateCurrentRecord(int indent , StringBuffer buffer) throws IOException {
		String[] names = getParameterList();

		// The count comes from getParameterLength, not from the names array, so only the first
		// length names are printed.
		int length = this.getParameterLength();
		if(length == 0){
			Descripter.makeIndent(buffer, indent);
			
			buffer.append("EMPTY");
			return;
		}

		Descripter.generateMapEntryDescription(buffer, indent, names[0], getObject(names[0]));


		// Line breaks go between entries, not after the last one.
		for(int i = 1 ; i < length ; i ++){
			buffer.append(Constant.NEW_LINE_SEQUENCE);


			Descripter.generateMapEntryDescription(buffer, indent, names[i], getObject(names[i]));
		}		}

	public final void remove(String key) {
		// The removed value is handed to ObjectFinalizer, whereas removeObject returns it to the
		// caller.
		ObjectFinalizer._finalize(this.removeObject(key));
	}

	public final Object removeObject(String key) {
		try{
			return this.removeObjectDel(key);
		}finally{
			resetDescription();
		}
	}
	
	protected abstract Object removeObjectDel(String key);

	
	public final void setObject(String key, Object value, boolean force) {
		try{
			setObjectDel(key , value , force);
		}finally{
			resetDescription();
		}
	}

	protected abstract void setObjectDel(String key, Object value, boolean force);
	
	/**
	 * Cached description; null means the next getDescription call rebuilds it.
	 */
	private String desc = null;
	

	protected final void resetDescription(){
		this.desc = null;
	}
	
	
	public final String getDescription() {
		
		if(this.desc == null){
			StringBuffer buffer = null;
			
			try{
				buffer = ResourceContext.getAppendable();
				
				this.descript(buffer, 0);
				
				desc = buffer.toString();
			}catch(Throwable e){
				// On failure the cache stays null and the default object text is returned, so the
				// next call tries again.
				return super.toString();
			}finally{
				ResourceContext.recycleAppendable(buffer);
			}
		}
		return desc;
	}

	public void descript(StringBuffer buffer, int depth) {

		Descripter.SELECTOR.descriptInstance(buffer, depth, this);
	}


}
