/*
 * Stand-in for SQL Workbench/J's DbMetadata, which no registry serves: only the members that
 * this project calls.
 */
package workbench.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DbMetadata {
	private final Connection _connection;

	public DbMetadata(Connection connection) {
		_connection = connection;
	}

	public DatabaseMetaData getJdbcMetaData() throws SQLException {
		return _connection.getMetaData();
	}
}
