/*
 * Unchecked exception that ActionAdapter.result throws when an action with a positive timeout
 * produces no value in time.
 */
package world.dragon.util;

/**
 * 方法执行超时异常
 */
public final class ActionTimeoutException extends RuntimeException {


	private static final long serialVersionUID = -3747325021642276585L;

	public ActionTimeoutException(){
		
	}

	public ActionTimeoutException(String message) {
		super(message);

	}

	
}
