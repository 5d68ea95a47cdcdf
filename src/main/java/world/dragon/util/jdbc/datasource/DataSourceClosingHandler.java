/*
 * Callback that createPureConnection hands to each new DataSourceConnection.
 */
package world.dragon.util.jdbc.datasource;

public interface DataSourceClosingHandler {
	public void close(DataSourceConnection target);
}
