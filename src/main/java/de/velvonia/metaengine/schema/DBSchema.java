package de.velvonia.metaengine.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * One schema of a namespace and the tables the caller puts into it.
 */
public class DBSchema {
	private final String _name;
	private List<DBTable> _tables = new ArrayList<DBTable>();

	public DBSchema(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	/**
	 * The live list: callers add tables to it directly.
	 */
	public List<DBTable> getTables() {
		return _tables;
	}
}
