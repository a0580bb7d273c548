package de.velvonia.metaengine.schema;

/**
 * Result type of a database manager method that this manager does not answer.
 */
public class DBTrigger {
}
