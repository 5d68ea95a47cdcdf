/*
 * Turns any SQLException into a FilteredException whose text is the driver message with leading
 * ORA- prefixes removed and cut before the next ORA- marker; other throwables yield null.
 */
package world.dragon.util.jdbc.derby;

import java.sql.SQLException;

import world.dragon.lang.FilteredException;
import world.dragon.util.StringUtils;
import world.dragon.util.jdbc.SQLExceptionFilter;

public final class DerbySQLExceptionFilter extends SQLExceptionFilter {
	public static final String INDEX = "ORA-";
	@Override
	public FilteredException filterException(final Throwable thw) {
		if (!(thw instanceof SQLException)) {
			return null;
		}
		final SQLException se = (SQLException) thw;
		final String message = filterMessage(se);
		return new FilteredException(131073,message, se);
	}

	@Override
	public String filterMessage(Throwable thw) {
		int idx;
		String message = StringUtils.trim(thw.getMessage());
		while (message.startsWith(INDEX)) {
			idx = message.indexOf(':');
			if (idx < 0) {
				break;
			}
			message = StringUtils.trim(message.substring(idx + 1));
		}
		// Searching from 4 skips a prefix left in place when no colon followed it; for example
		// "ORA-1: bad value ORA-2: detail" becomes "bad value " with its trailing space.
		int idxNext = message.indexOf(INDEX, 4);
		return idxNext < 0 ? message : message.substring(0, idxNext);
	}
}
