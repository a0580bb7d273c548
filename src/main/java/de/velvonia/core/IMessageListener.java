package de.velvonia.core;

import java.awt.Component;

/**
 * Handed in by the caller of a database manager.
 */
public interface IMessageListener {

	/**
	 * The owner of the login dialog; may be null.
	 */
	Component getParentComp();

	/**
	 * Receives a failed login attempt.
	 */
	void handle(Exception e);
}
