/*
 * Unchecked exception carrying only a message, signalling that a method could not be executed.
 */
package world.dragon.lang;

/**
 * 不能成功执行方法的指示异常
 *
 */
public class UnableExecuteMethodException extends RuntimeException {

    /**
     * SID
     */
    private static final long serialVersionUID = -1091986865992549377L;

    public UnableExecuteMethodException(final String message) {
        super(message);
    }
}// end class UnableExecuteMethodException
