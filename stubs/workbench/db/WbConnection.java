/*
 * Stand-in for SQL Workbench/J's WbConnection, which no registry serves: only the members that
 * this project calls.
 */
package workbench.db;

import java.sql.Connection;

public class WbConnection {
	private final Connection _connection;

	public WbConnection(Connection connection) {
		_connection = connection;
	}

	public DbMetadata getMetadata() {
		return new DbMetadata(_connection);
	}
}
