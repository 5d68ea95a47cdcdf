/*
 * Feeds a CommonResponse into overridable callbacks chosen by its type. Sheet results run a start
 * hook, one call per row, then a finish hook; count results call affect; error results throw the
 * stored exception. Each hook throws by default, so a subclass overrides the hooks for the result
 * kinds it expects. The owner argument is passed unchanged to every hook.
 */
package world.dragon.util.param;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.util.ISelector;

@SuppressWarnings("unchecked")
public abstract class ResponseProcessAdapter< T> {

	@SuppressWarnings("unchecked")
	public final void process(T owner,CommonResponse response) {
		switch(response.getType()) {
		case CommonResponse.TYPE_SHEET:{
			ISelector selector = null;
			// Exceptions from the hooks or the selector go to ExceptionGW.filterThrowable, and the
			// selector is closed either way.
			try {
				try {
					selector = CommonDataSheetSelector.getInstance(response.getSheet());
					selector.open();
					startResultIterate(owner);
					while(selector.next()) {
						occurResultIterate(owner,selector);
					}
					// endRead runs after the last row and before finishResultIterate.
					selector.endRead();
					finishResultIterate(owner);
				}catch(Throwable thw) {
					ExceptionGW.filterThrowable("sheet.type.extract.error",thw);			
				}
			
				
			}finally {
				ObjectFinalizer.close(selector);				
			}
			
			return;
		}
		case CommonResponse.TYPE_COUNT:
			try { 
				affect(owner, response.getAffectCount());
			}catch(Throwable thw) {
				ExceptionGW.filterThrowable("count.type.extract.error",thw);			
			}
			return;
		case CommonResponse.TYPE_ERROR: 
			throw response.getErrorMessage();

			default: ExceptionGW.filterMessage("unknown.response.type");
		}
	}
	
	protected void affect(final T owner,int count) throws Exception{
		throw new RuntimeException("must implements this method");
	}
	protected void startResultIterate(final T owner) throws Exception{
		throw new RuntimeException("must implements this method");
	}
	protected void occurResultIterate(final T owner,ISelector selector) throws Exception{
		throw new RuntimeException("must implements this method");
	}
	protected void finishResultIterate(final T owner) throws Exception{
		throw new RuntimeException("must implements this method");
	}
}
