/*
 * Adds appending of records and errors to the selector base. Each public method delegates to the
 * matching abstract method and then clears the cached description, even when the append throws.
 */
package world.dragon.util;

import java.io.IOException;

/**
 * 可添加记录的{@link ISelector}实现
 */
public abstract class AbstractSheet extends AbstractSelector implements ISheet {


	private static final long serialVersionUID = -3341105225579501622L;

	/**
	 * 始终检测状态的构造方式
	 */
	protected AbstractSheet() {
		this(true);
	}
	
	/**
	 * 构造方式
	 * 
	 * @param check true 始终检测状态, false为不检测
	 */
	protected AbstractSheet(boolean check) {
		super(check);
	}


	/**
	 * Clearing the description in finally means a partly failed append cannot leave a stale
	 * description behind.
	 */
	public final void appendRecord(Object[] arguments , int length ) throws IOException{
		try{
			addRecord(arguments , length);
		}finally{
			this.resetDescription();
		}
	}

	protected abstract void addRecord(Object[] arguments , int length ) throws IOException;
	
	
	public final void appendError(String message) throws IOException{
		
		try{
			this.addError(message);
		}finally{
			this.resetDescription();
		}
	}

	protected abstract void addError(String message) throws IOException;

}
