package de.ixdb.cachemonitor.config;

import de.velvonia.metaengine.schema.DBSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * One namespace (catalog) of a server and the schemas the caller puts into it.
 */
public class Namespace {
	private String _namespaceName;
	/**
	 * False until setAvailable is called.
	 */
	private boolean _available;
	/**
	 * The getter hands out this list itself, so schemas the caller adds land directly here.
	 */
	private List<DBSchema> _schemas = new ArrayList<DBSchema>();

	public String getNamespaceName() {
		return _namespaceName;
	}

	public void setNamespaceName(String namespaceName) {
		_namespaceName = namespaceName;
	}

	public boolean isAvailable() {
		return _available;
	}

	public void setAvailable(boolean available) {
		_available = available;
	}

	public List<DBSchema> getSchemas() {
		return _schemas;
	}
}
