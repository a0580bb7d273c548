/*
 * Builds a Server from the command-line arguments and hands it to a JdbcMgr, together with a class
 * loader over the driver jar. It then connects, prints the server info and every namespace, and
 * prints the schemas of the first namespace. When a sixth argument is given, it runs that argument
 * as a query and prints each row. The listener is registered before connecting, so every exception
 * handed to it during connection is printed.
 */
package de.velvonia;

import de.ixdb.cachemonitor.config.Namespace;
import de.ixdb.cachemonitor.config.Server;
import de.velvonia.core.IMessageListener;

import java.awt.Component;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.ResultSet;
import java.util.Collections;

/**
 * Does the caller's part: connects JdbcMgr to one server and prints what it answers.
 * Arguments: driver jar, driver class, JDBC URL, user, password and an optional SQL query.
 */
public final class JdbcMgrExample {

	public static void main(String[] args) throws Exception {
		Server server = new Server();
		server.setDriverClassName(args[1]);
		server.setJdbcUrl(args[2]);
		server.setUser(args[3]);
		server.setPasswd(args[4]);

		URL driverJar = new File(args[0]).toURI().toURL();
		JdbcMgr mgr = new JdbcMgr();
		mgr.setServer(server);
		// The URLClassLoader takes the system class loader as its parent, so the driver class
		// named in args[1] can come from the jar or from the classpath.
		mgr.setClassLoader(new URLClassLoader(new URL[] { driverJar }),
				Collections.singletonList(driverJar));
		mgr.addListener(new IMessageListener() {

			public Component getParentComp() {
				return null;
			}

			public void handle(Exception e) {
				System.out.println("Message: " + e);
			}
		});

		mgr.connectToServer();
		System.out.println(mgr.getServerInfo());
		Namespace[] namespaces = mgr.getNamespaces();
		for (Namespace namespace : namespaces) {
			System.out.println("Namespace: " + namespace.getNamespaceName());
		}
		// namespaces[0] needs at least one namespace; an empty array ends in
		// ArrayIndexOutOfBoundsException.
		System.out.println("Schemas: "
				+ mgr.getSQLSchemas(namespaces[0].getNamespaceName()));

		if (args.length > 5) {
			ResultSet rs = mgr.executeQuery(args[5]);
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= columns; i++) {
					// JDBC columns count from 1, so the separator goes before every column but the
					// first: three columns print as a | b | c.
					row.append(i > 1 ? " | " : "").append(rs.getString(i));
				}
				System.out.println(row);
			}
		}
		mgr.close();
	}
}
