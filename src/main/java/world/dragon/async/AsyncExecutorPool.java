/*
 * Executor contract that adds dispatch, which returns one of the DISPATCH_ codes. STATUS_ values
 * describe the pool lifecycle, and DISPATCH_MAP gives names for the dispatch codes.
 */
package world.dragon.async;

import java.util.concurrent.Executor;

import world.dragon.util.ClassConstantsMap;

/**
 * 
 * asynchronous executor pool.
 */
public interface AsyncExecutorPool extends Executor{
	int STATUS_CREATE=1;
	int STATUS_OPEN=100;
	int STATUS_CLOSING=900;
	int STATUS_CLOSE=999;
	
	
	int DISPATCH_SUCCESS_IN_RECYCLE = 0;
	int DISPATCH_SUCCESS_IN_NEW = 1;
	int DISPATCH_SUCCESS_IN_QUEUE = 2;
	int DISPATCH_FAIL_THREAD_EXHAUSTED = 3;
	int DISPATCH_FAIL_INVALID_WORK_ITEM = 4;
	int DISPATCH_FAIL_NOT_WORKING_POOL = 5;
	int DISPATCH_FAIL_NULL_WORK_ITEM = 6;
	
	
	ClassConstantsMap DISPATCH_MAP=
		new ClassConstantsMap(AsyncExecutorPool.class, "DISPATCH_");

	
	/**
	 * 
	 * @param job
	 * @return int  return value is exactly dispatch type.
	 */
	int dispatch(Object job);

}
