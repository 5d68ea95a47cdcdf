package world.dragon.kernel;

/**
 * this class indicate a using all resources on current state of jvm running.
 * use this exception if use resource more than count of provided resource.
 */
public final class SystemResourceExhaustedException extends RuntimeException {
    private static final long serialVersionUID = -7500692168062007159L;

    /**
     * Thrown by the counters' up() when no slot frees within the delay.
     */
    public SystemResourceExhaustedException(String message){
        super(message);
    }
}
