package de.velvonia.core;

import de.ixdb.cachemonitor.config.Namespace;

import java.sql.SQLException;

import workbench.db.DbMetadata;

/**
 * A database manager through which the tool reaches one server.
 */
public interface IDbManager {

	/**
	 * The metadata of the server's connection, switched to the namespace.
	 */
	DbMetadata getMetadata(String namespace) throws SQLException,
			InterruptedException;

	/**
	 * The detail of the server's connection, switched to the namespace.
	 */
	IConnectionDetail getConnectionDetail(String namespace)
			throws SQLException, InterruptedException;

	/**
	 * Fills the details of every table of every schema of the namespace.
	 */
	void doBulkLoadTableDetails(Namespace namespace) throws Exception;
}
