/*
 * Holds the settings of one JDBC data source and opens raw connections for it. The @MemberField
 * fields are filled from configuration, then validateDataSourceDelegate loads the driver, splits
 * the URL list, and prepares the charset convertor, column extractor and probe-query flags;
 * connecting depends on that having run first. createPureConnection tries the URLs in order and
 * wraps the first working Connection in a DataSourceConnection. activateConnection and
 * deactivateConnection run the optional probe queries on a wrapped connection, and deactivation
 * first closes the connection's tracked child instances.
 */
package world.dragon.util.jdbc.datasource;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import world.dragon.annotation.MemberField;
import world.dragon.annotation.ValidationMethod;
import world.dragon.lang.DigestClassLoader;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.CharsetConvertor;
import world.dragon.util.Descripter;
import world.dragon.util.jdbc.extractor.ColumnValueExtractor;
import world.dragon.util.jdbc.extractor.ColumnValueExtractorContext;

public final class DataSourceDelegate {
	/**
	 * Set only by validateDataSourceDelegate, and createPureConnection dereferences it, so
	 * validation must run before any connect.
	 */
	Driver driver = null;
	
	/**
	 * Trimmed entries of the comma-separated url setting, kept in the order they are tried.
	 */
	final ArrayList<String> urls = new ArrayList<>();

	public final void activateConnection(DataSourceConnection connection) throws SQLException {
		// Until validation the present flag is false, so no query runs; a null or empty query also
		// makes checkConnection return at once.
		checkConnection(connection, activateQueryPresent ? activateQuery : null);
	}
	public final void deactivateConnection(DataSourceConnection connection) throws SQLException {
		// Closes the child instances still tracked on the connection before the deactivate query
		// runs on it.
		connection.clearTrace();
		checkConnection(connection, deactivateQueryPresent ? deactivateQuery : null);
	}
	public final DataSourceConnection createConnection(DataSourceClosingHandler handler) throws Exception {
		return createPureConnection(handler);
	}
	public final String getDriverClassName() {
		return driverClassName;
	}
	public final ColumnValueExtractor getColumnExtractor() {
		return columnExtractor;
	}
	public CharsetConvertor getCharsetConvertor() {
		return charsetConvertor;
	}
	public final String getInitial() {
		return initial;
	}
	// copy of the connection properties with the password hidden, for messages
	private final Properties maskedProp() {
		Properties copy = new Properties();
		copy.putAll(prop);
		if (copy.containsKey("password")) {
			copy.setProperty("password", "****");
		}
		return copy;
	}
	final DataSourceConnection createPureConnection(DataSourceClosingHandler handler) throws Exception {
		List<String> list = urls;
		// A failure on one URL is logged and the next is tried; for example, url "jdbc:a, jdbc:b"
		// tries jdbc:a and falls back to jdbc:b only if jdbc:a fails.
		for (int i = 0, length = list.size(); i < length; i++) {
			String connectUrl = list.get(i);
			Connection conn = null;
			try {
				CommonLogGW.info(ResourceContext.getBundledMessage("try.connect", connectUrl));
				conn = driver.connect(connectUrl, prop);
				// Driver.connect returns null when the driver does not accept the URL, so this is
				// turned into an exception to move the loop on.
				if (conn == null) {
					throw new RuntimeException(ResourceContext.getBundledMessage("connection.create.fail", connectUrl, Descripter.makeDescription(maskedProp())));
				}
				CommonLogGW.info(ResourceContext.getBundledMessage("success.connect.to", connectUrl, String.valueOf(autoCommit)));
				// Every new connection gets the autoCommit setting, which defaults to false.
				conn.setAutoCommit(autoCommit);
				return new DataSourceConnection(this, conn, handler);
			} catch (Exception thw) {
				CommonLogGW.error(ResourceContext.getBundledMessage("connect.error", connectUrl, Descripter.makeDescription(maskedProp())), thw);
				ObjectFinalizer.close(conn);
			}
		}
		// Reached only when every URL failed or the list is empty; the message names all URLs and
		// the masked properties, and null is returned if filterMessage returns.
		ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("create.connection.finally.error", 
				Descripter.makeDescription(urls), Descripter.makeDescription(maskedProp())));
		return null;
	}
	private final void checkConnection(DataSourceConnection connection, String query) throws SQLException {
		if (query == null || query.length() < 1) {
			return;
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = connection.getDelegate().createStatement();
			CommonLogGW.debug("=====================================================");
			CommonLogGW.debug('[' + query + ']');
			CommonLogGW.debug("=====================================================");
			// Only the first row of any result is fetched: the query serves as a check, and its
			// values are not read.
			if (stmt.execute(query)) {
				rs = stmt.getResultSet();
				rs.next();
			}
		} catch (SQLException sqe) {
			// A failing query is logged with its text and rethrown to the caller of
			// activateConnection or deactivateConnection.
			CommonLogGW.warn(ResourceContext.getBundledMessage("jdbc.connection.validation.check.query.execute.error",query), sqe);
			throw sqe;
		} finally {
			ObjectFinalizer.close(rs);
			ObjectFinalizer.close(stmt);
		}
	}
	ColumnValueExtractor columnExtractor = null;
	private boolean activateQueryPresent = false;
	private boolean deactivateQueryPresent = false;
	CharsetConvertor charsetConvertor = CharsetConvertor.DEFAULT;
	@ValidationMethod
	private final void validateDataSourceDelegate() throws Throwable {
		if (username != null) {
			prop.setProperty("user", username);
		}
		if (password != null) {
			prop.setProperty("password", password);
		}
		// The driver element takes precedence; a driver entry in prop is used only when the
		// element is absent.
		String driver = driverClassName == null ? prop.getProperty("driver") : driverClassName;
		if (driver == null) {
			ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("driver.must.be.defined", String.valueOf(maskedProp())));
		}
		@SuppressWarnings("unchecked")
		Class<? extends Driver> driverClass = (Class<? extends Driver>) DigestClassLoader.getClassloader().loadClass(driver);
		this.driver = driverClass.newInstance();
		String[] array = url.split(",");
		for (int i = 0, length = array.length; i < length; i++) {
			urls.add(array[i].trim());
		}
		activateQueryPresent = activateQuery != null && activateQuery.length() > 0;
		deactivateQueryPresent = deactivateQuery != null && deactivateQuery.length() > 0;
		charsetConvertor = CharsetConvertor.DEFAULT;
		// charsets must hold exactly three comma-separated names: "a,b,c" gives the three
		// constructor arguments, while any other count, or a constructor failure, keeps
		// CharsetConvertor.DEFAULT.
		String[] elms = charsets.split(",");
		int length = elms.length;
		if (length == 3) {
			try {
				charsetConvertor = new CharsetConvertor(elms[0], elms[1], elms[2]); 
			} catch (Throwable thw) {
				CommonLogGW.warn(ResourceContext.getBundledMessage("create.convertor.error", charsets), thw);
			}
		} else {
			CommonLogGW.info(ResourceContext.getBundledMessage("charset.assign.skip", charsets));
		}
		// Without an extractor name, the extractor is chosen from the driver class name alone;
		// with a name, it is looked up by both.
		columnExtractor = columnExtractorName == null ? 
				ColumnValueExtractorContext.getContext().lookupBaseOnDriver(driver) : 
				ColumnValueExtractorContext.getContext().lookupBaseOnName(driver, columnExtractorName);
		// Opens and closes one connection at startup; a failure is only logged as a warning, so
		// validation still completes.
		if (checkConnectionOnStart) {
			Connection conn = null;
			try {
				conn = createPureConnection(null);
			} catch (Throwable thw) {
				CommonLogGW.warn("connection.check.error", thw);
			} finally {
				ObjectFinalizer.close(conn);
			}
		}
	}
	/**
	 * Properties passed to driver.connect; the user and password entries are added during
	 * validation.
	 */
	@MemberField(type=7)
	final Properties prop = new Properties();
	@MemberField(elementName="initial", nullable=false)
	private String initial = null;
	@MemberField(elementName="driver", nullable=false)
	String driverClassName  = null;
	@MemberField(elementName="url", nullable=false)
	String url  = null;
	@MemberField(elementName="user")
	String username = null;
	@MemberField(elementName="password")
	String password = null;
	@MemberField(elementName="charsets", nullable=false)
	String charsets  = null;
	@MemberField(elementName="activate-query")
	String activateQuery = null;
	@MemberField(elementName="deactivate-query")
	String deactivateQuery = null;
	@MemberField
	boolean autoCommit = false;
	@MemberField(elementName="extractor")
	String columnExtractorName = null;
	@MemberField(elementName="check-connection-on-start")
	boolean checkConnectionOnStart = false;
}
