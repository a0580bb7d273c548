package de.velvonia.core;

import workbench.db.WbConnection;

/**
 * One open connection of a database manager.
 */
public interface IConnectionDetail {

	/**
	 * AbstractConnectionDetail builds a new wrapper on each call.
	 */
	WbConnection getWbConnection();
}
