package de.velvonia.metaengine.schema;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One table of a schema and the names of its columns, once they are filled.
 */
public class DBTable {
	private final DBSchema _schema;
	private final String _name;
	private List<String> _columns = new ArrayList<String>();

	public DBTable(DBSchema schema, String name) {
		_schema = schema;
		_name = name;
	}

	/**
	 * Reads the table's columns, in their order, in the catalog that the metadata's connection is
	 * switched to. A table that is not in the database gets none.
	 */
	public void fillJDBCDetailData(DatabaseMetaData md) throws SQLException {
		// Cleared first, so filling twice does not append the columns again.
		_columns.clear();
		// The catalog comes from the connection, not the schema; a null column pattern matches
		// every column.
		ResultSet rs = md.getColumns(md.getConnection().getCatalog(),
				_schema.getName(), _name, null);
		while (rs.next()) {
			_columns.add(rs.getString("COLUMN_NAME"));
		}
		rs.close();
	}

	public List<String> getColumns() {
		return _columns;
	}
}
