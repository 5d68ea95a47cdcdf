package world.dragon.kernel;

/**
 * this class indicate a using all resources on current state of jvm running with time out.
 * use this exception if use resource more than count of provided resource.
 * @see SystemResourceExhaustedException
 */
public final class SystemResourceTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 6008122691896350012L;

    /**
     * Unchecked and not a subtype of SystemResourceExhaustedException, so catching one does not
     * catch the other.
     */
    public SystemResourceTimeoutException(String message){
        super(message);
    }
}
