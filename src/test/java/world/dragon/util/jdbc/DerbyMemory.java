package world.dragon.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Test helper: embedded Derby in-memory databases that each test makes and drops. */
public final class DerbyMemory {
	private DerbyMemory() {
	}

	/**
	 * create=true makes the database on the first connect.
	 */
	public static final String url(String name) {
		return "jdbc:derby:memory:" + name + ";create=true";
	}

	public static final Connection open(String name) throws SQLException {
		return DriverManager.getConnection(url(name));
	}

	/** Drops the database; Derby answers a drop with an SQLException (08006). */
	public static final void drop(String name) {
		try {
			DriverManager.getConnection("jdbc:derby:memory:" + name + ";drop=true");
		} catch (SQLException expected) {
		}
	}
}
