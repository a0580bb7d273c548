package de.velvonia.core;

import java.sql.Connection;
import java.sql.SQLException;

import workbench.db.DbMetadata;
import workbench.db.WbConnection;

/**
 * Holds the open connection of a database manager and the catalog last asked for.
 */
public abstract class AbstractConnectionDetail implements IConnectionDetail {

	/**
	 * The database product name of the connection in lower case, taken when the connection is
	 * set.
	 */
	protected String _databaseProductName;

	private Connection _connection;
	private String _catalog;

	public Connection getConnection() {
		return _connection;
	}

	public void setConnection(Connection connection) throws SQLException {
		_connection = connection;
		// Read once here; a null connection, or a driver giving no product name, throws.
		_databaseProductName = connection.getMetaData().getDatabaseProductName()
				.toLowerCase();
	}

	public void setCatalog(String catalog) {
		_catalog = catalog;
	}

	public DbMetadata getMetadata() {
		return getWbConnection().getMetadata();
	}

	/**
	 * A new wrapper on each call around the same connection; nothing is cached.
	 */
	public WbConnection getWbConnection() {
		return new WbConnection(_connection);
	}

	/**
	 * Throws NullPointerException if no connection was ever set.
	 */
	public void close() throws SQLException {
		_connection.close();
	}
}
