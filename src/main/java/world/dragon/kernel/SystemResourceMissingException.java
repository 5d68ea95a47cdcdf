package world.dragon.kernel;

/**
 * this class indicate a module is missed, in run time.
 * if obtain this exception, check your library or design.
 */
public final class SystemResourceMissingException extends RuntimeException {
    private static final long serialVersionUID = -3087288720514787144L;

    /**
     * Unchecked; the message goes straight to RuntimeException.
     */
    public SystemResourceMissingException(String message){
        super(message);
    }

}
