/*
 * Tests JdbcMgr against an in-memory H2 database as a caller would use it. Each test builds a
 * fresh Server for that database and sets it on the manager with the test class's own loader and
 * an empty jar list, and closes the manager afterwards. Helper execute runs SQL on the manager's
 * own cached connection, so what it creates is visible to the manager calls that follow. The
 * assertions pin down caching per Server, exclusive connections, disconnect and close, metadata,
 * queries and bulk column loading.
 */
package de.velvonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;
import de.velvonia.metaengine.schema.DBSchema;
import de.velvonia.metaengine.schema.DBTable;

import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of JdbcMgr on an H2 database, as a caller joins it.
 */
class JdbcMgrTest {
	private static final String URL = "jdbc:h2:mem:jobs";

	/**
	 * JUnit Jupiter creates a new test instance for every test method by default, so each test
	 * starts with a new manager.
	 */
	private final JdbcMgr _mgr = new JdbcMgr();
	private Server _server;

	/**
	 * Also used by LoginDialogTest; user and password are stored as given, so null or empty values
	 * reach the manager unchanged, and the password counts as unencoded.
	 */
	static Server server(String url, String user, String passwd) {
		Server server = new Server();
		server.setDriverClassName("org.h2.Driver");
		server.setJdbcUrl(url);
		server.setUser(user);
		server.setPasswd(passwd);
		return server;
	}

	@BeforeEach
	void connect() {
		_server = server(URL, "sa", "pw");
		_mgr.setServer(_server);
		// The H2 driver is on the test classpath, so no jar URLs are passed.
		_mgr.setClassLoader(getClass().getClassLoader(), new ArrayList<URL>());
	}

	@AfterEach
	void close() throws Exception {
		_mgr.close();
	}

	private void execute(String sql) throws Exception {
		// Uses getConnection(null), the connection the manager caches, so tables created here
		// exist for the manager's later calls.
		_mgr.getConnection(null).createStatement().execute(sql);
	}

	/**
	 * Reads every row of one column in result order and leaves the ResultSet after its last row.
	 */
	private static List<String> column(ResultSet rs, String column) throws SQLException {
		List<String> values = new ArrayList<String>();
		while (rs.next()) {
			values.add(rs.getString(column));
		}
		return values;
	}

	@Test
	void connectsAndCachesWithStoredOrEncodedPassword(@TempDir Path dir) throws Exception {
		Connection c = _mgr.getConnection(null);
		// With no change in between, a second call must return the identical cached connection.
		assertSame(c, _mgr.getConnection(null));

		Server encoded = server(URL, "sa", CPwdCoder.encode("pw"));
		encoded.setPwdIsEncoded(true);
		_mgr.setServer(encoded);
		// The new Server has equal values but is a different object, and Server keeps Object's
		// equals, so a new connection must open; it can only open if the encoded password is
		// decoded to the right one.
		assertNotSame(c, _mgr.getConnection(null));

		// a URL that needs no credentials connects without them, and without a login dialog
		_mgr.setServer(server("jdbc:h2:file:" + dir.resolve("db"), null, null));
		assertFalse(_mgr.getConnection(null).isClosed());
	}

	@Test
	void executeQueryGivesRows() throws Exception {
		execute("CREATE TABLE T(ID INT); INSERT INTO T VALUES (1), (2)");
		// executeQuery takes no namespace, so the server's default namespace is set to the catalog
		// first.
		_server.setDefaultNamespace("JOBS");
		assertEquals(Arrays.asList("1", "2"), column(_mgr.executeQuery("SELECT ID FROM T ORDER BY ID"), "ID"));
	}

	@Test
	void serverInfoNamesDatabaseAndStoresVersion() throws Exception {
		String[] lines = _mgr.getServerInfo().split("\n");
		assertEquals("Database: H2", lines[0]);
		// getServerVersion is read after getServerInfo, because the call is expected to store the
		// version on the Server.
		assertEquals("DB Version: " + _server.getServerversion(), lines[1]);
		assertTrue(lines[2].startsWith("DriverName: H2 JDBC Driver"), lines[2]);
		assertEquals("URL: " + URL, lines[3]);
	}

	@Test
	void namespacesAndSchemas() throws Exception {
		Namespace[] namespaces = _mgr.getNamespaces();
		// H2 reports one catalog, the database name in upper case, and the schemas are compared as
		// an ordered list.
		assertEquals(1, namespaces.length);
		assertEquals("JOBS", namespaces[0].getNamespaceName());
		assertTrue(namespaces[0].isAvailable());
		assertEquals(Arrays.asList("INFORMATION_SCHEMA", "PUBLIC"), _mgr.getSQLSchemas("JOBS"));
	}

	@Test
	void procedureInfoListsAlias() throws Exception {
		// CREATE ALIAS makes a Java static method callable as a function, and H2 lists it among
		// the procedures, which getProcedureInfo must return with a PROCEDURE_NAME column.
		execute("CREATE ALIAS TO_RAD FOR 'java.lang.Math.toRadians'");
		assertEquals(Arrays.asList("TO_RAD"),
				column(_mgr.getProcedureInfo("JOBS", "PUBLIC", "TO_RAD"), "PROCEDURE_NAME"));
	}

	@Test
	void dropTableRemovesIt() throws Exception {
		execute("CREATE TABLE GONE(ID INT)");
		_mgr.dropTable("JOBS", "GONE");
		// Null catalog and schema search every schema, so the table must be gone everywhere.
		assertFalse(_mgr.getConnection(null).getMetaData().getTables(null, null, "GONE", null).next());
	}

	@Test
	void metadataAndDetailAreOfTheCachedConnection() throws Exception {
		Connection c = _mgr.getConnection(null);
		// getMetadata must wrap the very connection that getConnection caches, not a new one.
		assertSame(c, _mgr.getMetadata("JOBS").getJdbcMetaData().getConnection());
		// Only the URL is compared, since getWbConnection builds a new wrapper on each call.
		assertEquals(URL, _mgr.getConnectionDetail("JOBS").getWbConnection().getMetadata()
				.getJdbcMetaData().getURL());
	}

	@Test
	void exclusiveConnectionIsNewEachCall() throws Exception {
		Connection cached = _mgr.getConnection(null);
		Connection first = _mgr.getExclusivConnection("JOBS");
		Connection second = _mgr.getExclusivConnection("JOBS");
		assertNotSame(cached, first);
		assertNotSame(first, second);
		first.close();
		second.close();
		// Exclusive connections are new on every call and belong to the caller, so closing them
		// must leave the cached connection open.
		assertFalse(cached.isClosed());
	}

	@Test
	void disconnectAndCloseCloseConnections() throws Exception {
		// disconnect with no connection open must not fail.
		_mgr.disconnect();
		Connection first = _mgr.getConnection(null);
		_mgr.disconnect();
		// disconnect closes the cached connection, and the next getConnection opens a new one.
		assertTrue(first.isClosed());
		Connection second = _mgr.getConnection(null);
		assertFalse(second.isClosed());

		_mgr.setServer(server("jdbc:h2:mem:other", "sa", "pw"));
		Connection other = _mgr.getConnection(null);
		// Connections are kept per Server object, so after switching servers the earlier
		// connection is still held, and close must close both.
		_mgr.close();
		assertTrue(second.isClosed());
		assertTrue(other.isClosed());
	}

	@Test
	void bulkLoadFillsColumnsOfEachTable() throws Exception {
		execute("CREATE TABLE A(ID INT, NAME VARCHAR(9)); CREATE TABLE B(X INT, Y INT, Z INT)");
		Namespace namespace = new Namespace();
		namespace.setNamespaceName("JOBS");
		DBSchema schema = new DBSchema("PUBLIC");
		namespace.getSchemas().add(schema);
		// Tables go in as A, B, MISSING, so get(0), get(1) and get(2) address them in that order.
		for (String name : Arrays.asList("A", "B", "MISSING")) {
			schema.getTables().add(new DBTable(schema, name));
		}
		_mgr.doBulkLoadTableDetails(namespace);
		assertEquals(Arrays.asList("ID", "NAME"), schema.getTables().get(0).getColumns());
		assertEquals(Arrays.asList("X", "Y", "Z"), schema.getTables().get(1).getColumns());
		// A table that is not in the database ends with no columns rather than an error.
		assertTrue(schema.getTables().get(2).getColumns().isEmpty());
	}

	@Test
	void closedCachedConnectionIsReplaced() throws Exception {
		Connection c = _mgr.getConnection(null);
		c.close();
		// A cached connection closed from outside must be noticed and replaced, not handed out
		// again.
		Connection next = _mgr.getConnection(null);
		assertNotSame(c, next);
		assertFalse(next.isClosed());
	}

	@Test
	void badUrlOrDriverEndsInSQLException() {
		_mgr.setServer(server("jdbc:sqlite:x.db", "", ""));
		SQLException e = assertThrows(SQLException.class, () -> _mgr.getConnection(null));
		// H2 does not accept an SQLite URL, and the failure must come as SQLException with this
		// exact message.
		assertEquals("url 'jdbc:sqlite:x.db' is not accepted from driver", e.getMessage());

		Server noDriver = server(URL, "sa", "pw");
		noDriver.setDriverClassName("no.such.Driver");
		_mgr.setServer(noDriver);
		e = assertThrows(SQLException.class, () -> _mgr.getConnection(null));
		// A driver class that cannot be loaded must surface as SQLException with the
		// ClassNotFoundException as its cause.
		assertTrue(e.getCause() instanceof ClassNotFoundException);
	}
}
