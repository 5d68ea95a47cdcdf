/*
 * Unchecked exception DOMFilterHandler uses to wrap a failure in parsing or element creation,
 * together with its cause.
 */
package world.dragon.parser.html;

/**
 * HTML Parse 例外。
 *
 */
@Deprecated
public final class HtmlParseException extends RuntimeException {

    public HtmlParseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /** serialVersionUID */
    private static final long serialVersionUID = 5119151023379933426L;

}
