/*
 * Abstract base for exception message filters aimed at SQL exceptions.
 */
package world.dragon.util.jdbc;

import world.dragon.lang.FilteredException;

public abstract class SQLExceptionFilter extends FilteredException.ExceptionMessageFilter {
}
