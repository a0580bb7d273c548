package de.ixdb.cachemonitor.config;

import java.util.Properties;

/**
 * One configured server. It keys the connections of a database manager, which changes its
 * password and version, so it keeps Object's equals and hashCode.
 */
public class Server {
	private String _jdbcUrl;
	private String _driverClassName;
	private String _driverPrefix = "";
	/**
	 * User and password start empty, not null.
	 */
	private String _user = "";
	private String _passwd = "";
	/**
	 * False by default, so a password from setPasswd counts as plain text unless this is set.
	 */
	private boolean _pwdIsEncoded;
	private String _defaultNamespace;
	private String _serverversion;
	/**
	 * Starts empty; getProperties returns this same object, so callers change it in place.
	 */
	private Properties _properties = new Properties();

	public String getJdbcUrl() {
		return _jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		_jdbcUrl = jdbcUrl;
	}

	public String getDriverClassName() {
		return _driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		_driverClassName = driverClassName;
	}

	public String getDriverPrefix() {
		return _driverPrefix;
	}

	public String getUser() {
		return _user;
	}

	public void setUser(String user) {
		_user = user;
	}

	/**
	 * The stored password, encoded by CPwdCoder when isPwdIsEncoded is set.
	 */
	public String getPasswd() {
		return _passwd;
	}

	public void setPasswd(String passwd) {
		_passwd = passwd;
	}

	public boolean isPwdIsEncoded() {
		return _pwdIsEncoded;
	}

	public void setPwdIsEncoded(boolean pwdIsEncoded) {
		_pwdIsEncoded = pwdIsEncoded;
	}

	public String getDefaultNamespace() {
		return _defaultNamespace;
	}

	public void setDefaultNamespace(String defaultNamespace) {
		_defaultNamespace = defaultNamespace;
	}

	public String getServerversion() {
		return _serverversion;
	}

	public void setServerversion(String serverversion) {
		_serverversion = serverversion;
	}

	/**
	 * The properties handed to the driver.
	 */
	public Properties getProperties() {
		return _properties;
	}
}
