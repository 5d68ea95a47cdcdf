/*
 * Supplies the JDBC connection a DelegateQuery runs on and takes it back afterwards; it is
 * Closeable for shutdown.
 */
package world.dragon.util.jdbc.queryset;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * ModelQuery模型查询连接提供者组件.
 * 默认实现,{@link DelegateQueryConnectionProviderImpl}
 */
public interface DelegateQueryConnectionProvider extends Closeable{
	public Connection getConnection(DelegateQuery model) throws SQLException;
	public void releaseConnection(Connection conn);
}
