/*
 * Adapts a plain JDBC driver to the IDbManager interface, keeping one cached Connection per Server
 * and answering most vendor-specific requests with null, an empty string, false or a no-op.
 * setServer and setClassLoader must be called before any connecting method, because getConnection,
 * createConnection and getDriver dereference _myserver and _myDriverClassLoader without a check.
 * getConnection is the hub: it reuses the cached connection when it is still open, or builds one
 * through createConnection or the JXLoginPane dialog when credentials are missing. Catalog
 * support, judged by JdbcConnectionDetail.supportsCatalogs, decides whether a namespace is applied
 * with setCatalog. Most other queries sit on DatabaseMetaData from that connection.
 */
package de.velvonia;

import de.velvonia.core.AbstractConnectionDetail;
import de.velvonia.core.IConnectionDetail;
import de.velvonia.core.IDbManager;
import de.velvonia.core.IMessageListener;
import de.velvonia.metaengine.schema.DBRole;
import de.velvonia.metaengine.schema.DBSchema;
import de.velvonia.metaengine.schema.DBSourceItem;
import de.velvonia.metaengine.schema.DBTable;
import de.velvonia.metaengine.schema.DBTrigger;
import de.velvonia.metaengine.schema.DBUser;
import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.swingx.JXLoginPane;
import org.jdesktop.swingx.auth.LoginService;
import org.jdesktop.swingx.auth.PasswordStore;
import org.jdesktop.swingx.auth.UserNameStore;

import workbench.db.DbMetadata;

public final class JdbcMgr implements IDbManager {
	/**
	 * Cache keyed by Server, but every lookup uses the current _myserver, so entries for earlier
	 * servers stay until close() closes and clears them all.
	 */
	private Map<Server, JdbcConnectionDetail> m_Connections = new HashMap<Server, JdbcConnectionDetail>();

	private IMessageListener _messageListener;
	/**
	 * Loader given to setClassLoader; getDriver loads the driver class through it, not through
	 * this class's own loader.
	 */
	private ClassLoader _myDriverClassLoader;
	/**
	 * Target of every connect and lookup; setServer may switch it, which makes later calls use a
	 * different cache entry.
	 */
	private Server _myserver;

	public void setServer(Server srv) {
		_myserver = srv;
	}

	public void close() throws Exception {
		printMSG("JdbcMgr.close");

		// Closes each cached connection for every server ever connected, then empties the map so
		// the next getConnection builds a fresh one.
		for (Server server : m_Connections.keySet()) {
			JdbcConnectionDetail ci = m_Connections.get(server);
			closeConnection(ci);
		}

		// clean up open connections
		m_Connections.clear();
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		printMSG("JdbcMgr.executeQuery");
		try {
			// Runs against the server's default namespace, so the cached connection's catalog is
			// switched to it when catalogs are supported.
			Connection dbconnection = getConnection(_myserver
					.getDefaultNamespace());
			Statement stat = dbconnection.createStatement();

			return stat.executeQuery(sql);
		} catch (Exception e) {
			throw new SQLException(e);
		}
	}

	@Override
	public DbMetadata getMetadata(String namespace) throws SQLException,
			InterruptedException {
		// connect
		getConnection(namespace);
		// getConnection has just put or confirmed the entry for _myserver, so this lookup is not
		// null unless connecting threw.
		JdbcConnectionDetail ci = m_Connections.get(_myserver);
		return ci.getMetadata();
	}

	@Override
	public IConnectionDetail getConnectionDetail(String namespace)
			throws SQLException, InterruptedException {
		// connect
		getConnection(namespace);
		return m_Connections.get(_myserver);
	}

	private Connection getConnection() throws SQLException,
			InterruptedException {
		// A null namespace leaves the connection's current catalog untouched, both on a cache hit
		// and on a fresh connect.
		return this.getConnection(null);
	}

	/**
	 * Returns one shared connection per server regardless of namespace; a namespace only changes
	 * the catalog of that same connection, so callers switching namespaces affect each other.
	 * Cancelling the login dialog surfaces as InterruptedException.
	 */
	public Connection getConnection(String namespace) throws SQLException,
			InterruptedException {
		// connection already known?
		if (m_Connections.containsKey(_myserver)) {

			JdbcConnectionDetail ci = m_Connections.get(_myserver);

			// looks good, connection is still alive
			if (ci.getConnection() != null && !ci.getConnection().isClosed()) {
				printMSG("[CACHE HIT!] public JdbcMgr.getConnection NS="
						+ namespace);
				// return it
				// handle catalogs
				if (null != namespace && ci.supportsCatalogs(_myserver.getDriverPrefix())) {
					ci.getConnection().setCatalog(namespace);
				}

				return ci.getConnection();
			}

			// ok we have an connection already, but not valid
			// so close it
			closeConnection(ci);
		}

		// no connection exists, create new one
		String url = _myserver.getJdbcUrl();

		// Fresh detail object; createConnection or the login service stores the live connection in
		// it before it reaches the cache.
		JdbcConnectionDetail ci = new JdbcConnectionDetail();
		Connection c;

		// if a username or password is missing then show login dialog
		if (isLoginDialogNeeded()) {
			// Throws InterruptedException if the user closes the dialog without a successful
			// login, and nothing is cached in that case.
			c = showLoginDialog(ci, url, _myserver);
		} else {
			c = createConnection(ci, url);
		}

		// update connection details
		m_Connections.put(_myserver, ci);

		// handle catalogs
		if (null != namespace && ci.getConnection() != null
				&& ci.supportsCatalogs(_myserver.getDriverPrefix())) {
			// ci already holds the connection here, because createConnection set it, so the null
			// check passes whenever connect succeeded.
			c.setCatalog(namespace);
		}
		// ensure we keep it
		ci.setConnection(c);
		// Records the requested namespace, null included, as the detail's catalog.
		ci.setCatalog(namespace);

		// return connection
		return c;
	}

	/**
	 * Needs setClassLoader to have run first; the driver class must have a public no-argument
	 * constructor for newInstance to succeed.
	 */
	private Driver getDriver() throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		// use a custom class loader to use specified jdbc driver!
		Class driverClass = _myDriverClassLoader.loadClass(_myserver
				.getDriverClassName());
		return (Driver) driverClass.newInstance();
	}

	private void closeConnection(JdbcConnectionDetail ci) throws SQLException {
		ci.close();
	}

	/**
	 * Builds the connection from the server's Properties plus user and password, checks that the
	 * driver claims the URL, and stores the result in connInfo. Any non-SQL failure, such as a
	 * missing driver class, comes out wrapped in an SQLException.
	 */
	private Connection createConnection(JdbcConnectionDetail connInfo,
			String driverUrl) throws SQLException {

		try {
			Properties props = _myserver.getProperties();

			// put username and password to properties; a missing one is left out
			if (_myserver.getUser() != null) {
				// A null user removes a stale "user" entry left in the Properties by an earlier
				// call.
				props.put("user", _myserver.getUser());
			} else {
				props.remove("user");
			}
			// A password saved by the login dialog is stored encoded, so it is decoded here before
			// it is handed to the driver.
			String pwd = _myserver.isPwdIsEncoded() ? CPwdCoder.decode(_myserver
					.getPasswd())
					: _myserver.getPasswd();
			if (pwd != null) {
				props.put("password", pwd);
			} else {
				props.remove("password");
			}

			// create the jdbc driver and connect
			Driver driver = getDriver();

			// check if it is accepted by driver
			if (!driver.acceptsURL(driverUrl)) {
				throw new SQLException("url '" + driverUrl
						+ "' is not accepted from driver");
			}

			// JDBC drivers return null rather than throwing when they decline a URL, hence the
			// explicit null check below.
			Connection retCon = driver.connect(driverUrl, props);

			if (retCon == null) {
				throw new SQLException("connect with url '" + driverUrl
						+ "' throws no error, nevertheless the driver "
						+ "can't create a connection...");
			}
			connInfo.setConnection(retCon);
			return retCon;

		} catch (Exception e) {
			// SQLExceptions pass through unchanged so their SQL state and vendor code stay intact.
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			throw new SQLException(e);
		}
	}

	/**
	 * Writes to standard output, prefixed with the current thread and this class name, not to the
	 * message listener.
	 */
	private void printMSG(String msg) {
		System.out.println("[" + Thread.currentThread() + "]["
				+ this.getClass().getName() + "]" + msg);
	}

	public void setVersion(String s) {
		// nothing to do
	}

	/**
	 * Closes and forgets only the current server's connection; does nothing if none is cached.
	 */
	public void disconnect() throws SQLException {
		printMSG("JdbcMgr.disconnect");
		JdbcConnectionDetail ci = m_Connections.get(_myserver);

		if (ci == null) {
			return;
		}

		ci.close();

		m_Connections.remove(_myserver);
	}

	public String getSourceCode(String namespace, String filename)
			throws Exception {
		printMSG("JdbcMgr.getSourceCode");
		return null;
	}

	public String getSourceCodeForClass(String namespace, String filename)
			throws Exception {
		printMSG("JdbcMgr.getSourceCodeForClass");
		return "";
	}

	public String getExecutionPlan(Connection con, String namespace, String sql)
			throws Exception {
		printMSG("JdbcMgr.getExecutionPlan");
		return "";
	}

	/**
	 * Same credential and catalog steps as getConnection, but the result is never cached, so the
	 * caller owns it and must close it; disconnect and close do not reach it.
	 */
	public Connection getExclusivConnection(String namespace) throws Exception {
		printMSG("JdbcMgr.getExclusivConnection");

		// code similar to getConnection, but the connection is not cached
		String url = _myserver.getJdbcUrl();

		JdbcConnectionDetail ci = new JdbcConnectionDetail();
		Connection con;

		// if a username or password is missing then show login dialog
		if (isLoginDialogNeeded()) {
			con = showLoginDialog(ci, url, _myserver);
		} else {
			con = createConnection(ci, url);
		}

		// handle catalogs
		if (null != namespace
				&& ci.supportsCatalogs(_myserver.getDriverPrefix())) {
			con.setCatalog(namespace);
		}

		return con;
	}

	public String getJobID(Connection connection) throws Exception {
		return "";
	}

	/**
	 * Builds four lines, for example "Database: H2", "DB Version: 2.1", "DriverName: H2 JDBC
	 * Driver  (Version: 2.1)", "URL: jdbc:h2:file:...", and as a side effect copies the product
	 * version into the server.
	 */
	public String getServerInfo() throws Exception {
		printMSG("JdbcMgr.getServerInfo");

		Connection dbconnection = getConnection();

		DatabaseMetaData md = dbconnection.getMetaData();

		StringBuilder retValue = new StringBuilder();

		retValue.append("Database: ").append(md.getDatabaseProductName())
				.append('\n');
		retValue.append("DB Version: ")
				.append(md.getDatabaseProductVersion()).append('\n');
		retValue.append("DriverName: ").append(md.getDriverName())
				.append(" ").append(" (Version: ")
				.append(md.getDriverVersion()).append(")\n");
		retValue.append("URL: ").append(md.getURL());

		// update server version from state ...
		_myserver.setServerversion(md.getDatabaseProductVersion());

		return retValue.toString();
	}

	/**
	 * Maps each catalog name to an available Namespace. When the driver gives no catalog result
	 * set the single entry is "default"; when it gives an empty one it is "*default*".
	 */
	public Namespace[] getNamespaces() throws Exception {
		printMSG("JdbcMgr.getNamespaces");

		ResultSet rsNamespaces = getNamespacesAsRS();
		List<Namespace> namespaces = new ArrayList<Namespace>();

		if (null == rsNamespaces) {
			// provide default namespace
			Namespace oNamespace = new Namespace();
			oNamespace.setAvailable(true);
			oNamespace.setNamespaceName("default");
			namespaces.add(oNamespace);
		} else {
			while (rsNamespaces.next()) {
				String nsName = rsNamespaces.getString(1);
				Namespace oNamespace = new Namespace();
				oNamespace.setAvailable(true);
				oNamespace.setNamespaceName(nsName);
				namespaces.add(oNamespace);
			}

			rsNamespaces.close();

			if (namespaces.size() == 0) {
				Namespace oNamespace = new Namespace();
				oNamespace.setAvailable(true);
				oNamespace.setNamespaceName("*default*");
				namespaces.add(oNamespace);
			}
		}

		return namespaces.toArray(new Namespace[namespaces.size()]);
	}

	public ResultSet getDatabaseList() throws Exception {
		return null;
	}

	/**
	 * Returns null when the connection, its metadata or getCatalogs is unavailable; getNamespaces
	 * turns that null into a "default" namespace.
	 */
	private ResultSet getNamespacesAsRS() throws Exception {
		Connection con = getConnection();

		if (null == con) {
			return null;
		}

		DatabaseMetaData meta = con.getMetaData();

		if (null == meta) {
			return null;
		}

		try {
			return meta.getCatalogs();
		} catch (Exception e) {
			// driver does not support catalogs
			return null;
		}
	}

	public ResultSet getSourceOfSQLView(String namespace, String viewName)
			throws Exception {
		return null;
	}

	public ResultSet getIntersystemsTableColumn(String namespace, String schema,
			String tblname) throws Exception {
		return null;
	}

	/**
	 * Uses the JDBC metadata of the workbench connection for the given namespace to fill the
	 * details of every table in every schema already attached to that Namespace; it loads no new
	 * schemas or tables.
	 */
	@Override
	public void doBulkLoadTableDetails(Namespace namespace) throws Exception {
		IConnectionDetail conDetail = this.getConnectionDetail(namespace.getNamespaceName());
		DatabaseMetaData md = conDetail.getWbConnection().getMetadata().getJdbcMetaData();
		
		List<DBSchema> schemas = namespace.getSchemas();
		for (DBSchema dbSchema : schemas) {
			List<DBTable> tables = dbSchema.getTables();
			for (DBTable dbTable : tables) {
				dbTable.fillJDBCDetailData(md);
			}
		}
	}

	public ResultSet getIntersystemsIndexes(String namespace, String schema,
			String tblname) throws Exception {
		return null;
	}

	public ResultSet getFieldSelectivity_Saved(String namespace, String schema,
			String tblname) throws Exception {
		return null;
	}

	public ResultSet getFieldSelectivity_Calculate(String namespace,
			String schema, String tblname) throws Exception {
		return null;
	}

	public List<DBSourceItem> getRoutineList(String namespace, String filter)
			throws Exception {
		return null;
	}

	public ResultSet getCachedQueryInfo(String namespace) throws Exception {
		printMSG("JdbcMgr.getCachedQueryInfo");

		return null;
	}


	/**
	 * Reads column 1 of getSchemas (TABLE_SCHEM in JDBC) after switching the catalog to namespace
	 * where supported.
	 */
	public List<String> getSQLSchemas(String namespace) throws Exception {
		printMSG("JdbcMgr.getSQLSchemas");
		
		Connection con  = getConnection(namespace);
		List<String> schemas  = new ArrayList<String>();
		ResultSet rsSchemas = con.getMetaData().getSchemas();
		while (rsSchemas.next())
		{
			String schemaname = rsSchemas.getString(1);
			schemas.add(schemaname);
		}
		rsSchemas.close();
		
		return schemas;
	}

	public ResultSet getTriggers(String namespace, String schema, String tbl)
			throws Exception {
		printMSG("JdbcMgr.getTriggers");
		return null;
	}

	/**
	 * Passes namespace as the catalog filter of getProcedures, and uses the cached connection
	 * without changing its catalog.
	 */
	public ResultSet getProcedureInfo(String namespace, String schema,
			String proc) throws Exception {
		
		Connection dbconnection = getConnection();

		DatabaseMetaData md = dbconnection.getMetaData();
		return md.getProcedures(namespace, schema, proc);

	}

	public ResultSet getProcessList() throws Exception {
		printMSG("JdbcMgr.getProcessList");
		return null;
	}

	public ResultSet getProcessVariables(String pid) throws Exception {
		printMSG("JdbcMgr.getProcessVariables");
		return null;
	}

	public Object getConstraints(String selNamespace, String selSchema,
			String selTable) throws Exception {
		printMSG("JdbcMgr.getConstraints");
		return null;
	}

	public String tuneTable(String namespace, String table) throws Exception {
		printMSG("JdbcMgr.tuneTable");
		return null;
	}

	public String queryToTable(String namespace, String newTable, String sql)
			throws Exception {
		printMSG("JdbcMgr.queryToTable");

		return null;
	}

	public String purgeForTable(String namespace, String table)
			throws Exception {
		printMSG("JdbcMgr.purgeForTable");
		return null;
	}

	public String purgeForRoutine(String namespace, String routine)
			throws Exception {
		printMSG("JdbcMgr.purgeForRoutine");
		return null;
	}

	/**
	 * Returns null on success; any failure propagates as an exception from executeUpdate.
	 */
	public String dropTable(String namespace, String table) throws Exception {
		printMSG("JdbcMgr.dropTable");

		Connection dbconnection = getConnection(namespace);
		try (Statement stmt = dbconnection.createStatement()) {
			// The table name goes verbatim into the statement, so the caller must supply any
			// schema prefix or quoting the database needs.
			stmt.executeUpdate("DROP TABLE " + table);
		}

		return null;
	}

	public String getCachedQueryInfoDetail(String namespace, String routine)
			throws Exception {
		printMSG("JdbcMgr.getCachedQueryInfoDetail");
		return null;
	}

	public Object rebuildIndices(String namespace, String tbl) throws Exception {
		printMSG("JdbcMgr.rebuildIndices");
		return null;
	}

	public String terminateProcess(String pid) throws Exception {
		printMSG("JdbcMgr.terminateProcess");
		return null;
	}

	public ResultSet getClassList(String selNamespace) throws Exception {
		printMSG("JdbcMgr.getClassList");
		return null;
	}

	
	public DBTrigger getDBTrigger(Connection con, String tblschema, String tblName, String triggerName) throws Exception {
		printMSG("JdbcMgr.getDBTrigger");
		return null;
	}

	public String exportClass(File rootExportFolder, String fromNamespace,
			String classname) throws Exception {
		printMSG("JdbcMgr.exportClass");
		return null;
	}

	public void importClass(File importFile, String namespace) throws Exception {
		printMSG("JdbcMgr.importClass");

	}

	public void compileClasses(String classes, String namespace)
			throws Exception {
		printMSG("JdbcMgr.importClass");

	}

	public void createMappedTable(Connection con, String tblName,
			String toNamespace) throws Exception {
		printMSG("JdbcMgr.createMappedTable");
	}

	public void updateTableDesc(Connection con, DBTable tbl, String desc)
			throws Exception {
		printMSG("JdbcMgr.updateTableDesc");
	}

	public void updateTableColumnDesc(Connection con, DBTable tbl,
			String colName, String desc) throws Exception {
		printMSG("JdbcMgr.updateTableColumnDesc");
	}

	public void getStorageInfo(String selNamespace, DBTable tbl)
			throws Exception {
		
	}

	public ResultSet getGlobalInfo(String selNamespace, String global,
			String pattern) throws Exception {
		printMSG("JdbcMgr.getGlobalInfo");
		return null;
	}

	public List<String> getPiecesFromListBuild(String val) throws SQLException,
			NoSuchMethodError {
		return null;
	}

	public ResultSet getGlobalList(String namespace) throws Exception {
		printMSG("JdbcMgr.getGlobalList");
		return null;
	}

	public ResultSet getLocks() throws Exception {
		printMSG("JdbcMgr.getLocks");
		return null;
	}

	public ResultSet getLockDetail(String lockID) throws Exception {
		printMSG("JdbcMgr.getLockDetail");
		return null;
	}

	public boolean deleteOneLock(String lockID) throws Exception {
		return false;
	}

	public ResultSet getPStats(String namespace) throws Exception {
		printMSG("JdbcMgr.getPStats");
		return null;
	}

	public void enablePTools() throws Exception {
		printMSG("JdbcMgr.enablePTools");
	}

	public void clearPStats() throws Exception {
		printMSG("JdbcMgr.clearPStats");
	}

	public void disablePTools() throws Exception {
		printMSG("JdbcMgr.disablePTools");
	}

	public void fillClassInformation(String namespace,
			DefaultMutableTreeNode rootNode) throws Exception {
		printMSG("JdbcMgr.fillClassInformation");
	}

	public void connectToServer() throws Exception {
		printMSG("JdbcMgr.connectToServer");
		// Forces the connect, or the login dialog, up front with no catalog change.
		getConnection(null);
	}

	public void addListener(IMessageListener l) {
		// Only one listener is kept; the login dialog needs it for its parent component and for
		// error reporting, so it must be set before a dialog can appear.
		this._messageListener = l;
	}

	/**
	 * The driver URL list is ignored; only the loader is kept.
	 */
	public void setClassLoader(ClassLoader cl, List<URL> drivers) {
		// just set the correct version of classloader
		this._myDriverClassLoader = cl;
	}

	public void deleteClass(String namespace, String id) throws Exception {

	}

	public InputStream loadCpfFile() throws Exception {
		return null;
	}
	public InputStream loadRemoteFileFromMgrDir(String filename) throws Exception {
		return null;
	}

	public String getClassSchemaURL(String namespace, String className)
			throws Exception {
		return null;
	}

	public void setConfigProperties(Properties configProp) {
	}

	public List<DBUser> getUsers() throws Exception {
		return null;
	}

	public List<DBRole> getRoles() throws Exception {
		return null;
	}

	public ResultSet getSQLGatewayConnections() throws Exception {
		
		return null;
	}

	private boolean isLoginDialogNeeded() {

		// some drivers need no credentials, some have them in the url
		String jdbcUrl = _myserver.getJdbcUrl().toLowerCase();
		if (jdbcUrl.startsWith("jdbc:sqlserver")) {
			if (jdbcUrl.contains("integratedsecurity=true")) {
				return false;
			}
		} else if (jdbcUrl.startsWith("jdbc:ucanaccess")) {
			return false;
		}else if (jdbcUrl.startsWith("jdbc:sqlite")) {
			return false;
		}else if (jdbcUrl.startsWith("jdbc:h2:file")) {
			return false;
		}else if (jdbcUrl.startsWith("jdbc:xls:file")) {
			return false;
		}else if (jdbcUrl.startsWith("jdbc:relique:csv")) {
			return false;
		}
		
		
		// A user or password that is null or only whitespace counts as missing, so user "sa" with
		// password "  " opens the dialog.
		if ((_myserver.getUser() == null || _myserver.getUser().trim().length() == 0)
				|| (_myserver.getPasswd() == null || _myserver.getPasswd()
						.trim().length() == 0)) {
			// no username or password is given
			return true;
		}

		return false;
	}

	/**
	 * Shows a modal JXLoginPane backed by a JdbcLoginService that connects on each login attempt.
	 * The stores read and write credentials straight on _myserver, so values typed in the dialog
	 * persist on the server.
	 */
	private Connection showLoginDialog(JdbcConnectionDetail connInfo,
			String url, Server srv) throws InterruptedException {
		// create dialog and fill with values
		JdbcLoginService ls = new JdbcLoginService(connInfo, url, srv);

		// create a visual dialog and update credentials
		JXLoginPane panel = new JXLoginPane(ls, new PasswordStore() {

			// Keeps only the password, stored encoded; username and server name from the pane are
			// ignored.
			public boolean set(String username, String server, char[] password) {
				// just update the server passwd
				String pwd = CPwdCoder.encode(new String(password));
				_myserver.setPasswd(pwd);
				_myserver.setPwdIsEncoded(true);

				return true;
			}
			// Returns the decoded stored password, or an empty array when none is set.
			public char[] get(String username, String server) {
				// get password for username and server
				String pwd = _myserver.getPasswd();

				// did we have none ??
				if (pwd == null)
					return new char[0];

				// is it encoded?
				if (_myserver.isPwdIsEncoded()) {
					// decode it
					pwd = CPwdCoder.decode(pwd);
				}
				// Copies into a char array because PasswordStore works with char[] rather than
				// String.
				char[] pwd_as_char = new char[pwd.length()];
				pwd.getChars(0, pwd.length(), pwd_as_char, 0);
				return pwd_as_char;
			}

			// Clears the password to an empty string, which isLoginDialogNeeded treats as missing
			// next time.
			public void removeUserPassword(String username) {
				_myserver.setPasswd("");
			}

		}, new UserNameStore() {

			// Offers exactly one name, the server's current user.
			public String[] getUserNames() {
				return new String[] { _myserver.getUser() };
			}

			// Only the first name of the array is stored; an empty array would throw.
			public void setUserNames(String[] names) {
				_myserver.setUser(names[0]);
			}

			// nothing to do
			public void loadUserNames() {

			}

			public void saveUserNames() {

			}

			// Always false, so the pane never treats a typed name as already known.
			public boolean containsUserName(String name) {
				return false;
			}

			public void addUserName(String userName) {
			}

			public void removeUserName(String userName) {
			}

		});

		
		// show dialog, save final result to server
		JXLoginPane.showLoginDialog(this._messageListener.getParentComp(),
				panel);

		// _retValue is set only by a successful authenticate, so null here means every attempt
		// failed or the dialog was cancelled.
		if (ls._retValue == null) {
			throw new InterruptedException("user canceled");
		}

		return ls._retValue;
	}

	/**
	 * Bridges JXLoginPane to createConnection; each authenticate call tries a real connect and
	 * keeps the last successful connection in _retValue.
	 */
	private class JdbcLoginService extends LoginService {

		private Connection _retValue = null;
		private Server _server;
		private String _url;
		private boolean _canceled;
		private JdbcConnectionDetail _connInfo;

		// Login service for JXLoginPane
		JdbcLoginService(JdbcConnectionDetail connInfo, String url, Server srv) {
			_url = url;
			_server = srv;
			_connInfo = connInfo;
		}

		@Override
		public void cancelAuthentication() {
			super.cancelAuthentication();

			// mark as canceled
			_canceled = true;
		}

		/**
		 * Credentials are written to the server before connecting, so even a failed attempt leaves
		 * the typed user and encoded password on it. A connect failure goes to the message
		 * listener and returns false, leaving the pane open for another try.
		 */
		public boolean authenticate(String name, char[] password, String server)
				throws IOException {

			// validate entered username and password
			try {
				_server.setUser(name);
				String pwd = CPwdCoder.encode(new String(password));
				_server.setPasswd(pwd);
				_server.setPwdIsEncoded(true);
				// create a valid connection and update server

				_retValue = createConnection(_connInfo, _url);
				return true;
			} catch (Exception e) {
				_messageListener.handle(e);
			}

			return false;
		}

	}

	/**
	 * Adds driver-specific checks on top of AbstractConnectionDetail, based on the case-sensitive
	 * product name held in _databaseProductName.
	 */
	private static final class JdbcConnectionDetail extends
			AbstractConnectionDetail {

		/**
		 * Any exception from the check, such as a product name not yet set, is read as "not
		 * Access".
		 */
		public boolean isAccess() {
			try {
				if (!_databaseProductName.contains("ucanaccess")) {
					return false;
				}
			} catch (Exception e) {
				// ignore!
				return false;
			}
			return true;
		}

		public boolean isMySQL() {

			try {
				if (!_databaseProductName.contains("mysql")) {
					return false;
				}
			} catch (Exception e) {
				// ignore!
				return false;
			}
			return true;
		}

		/**
		 * True unless the source is UCanAccess, the product name contains "microsoft excel", or
		 * the driver prefix is exactly "jdbc.azure"; for example a MySQL connection with prefix
		 * "jdbc.mysql" yields true.
		 */
		public boolean supportsCatalogs(String driverPrefix) {
			if (!isAccess()
					&& !_databaseProductName.contains("microsoft excel") 
					&& !driverPrefix.equals("jdbc.azure")
					) {
				return true;
			}

			return false;
		}
	}

}
