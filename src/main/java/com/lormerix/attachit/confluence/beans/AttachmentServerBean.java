/*
 * Holds one remote file server's name, address, user name, password and kind as plain properties;
 * setters store their argument as given and getters return it, with nothing checked, so any field
 * may be null.
 */
package com.lormerix.attachit.confluence.beans;

/**
 * A remote file server of one user, stored by XStream under the alias
 * "AttachmentServer".
 */
public class AttachmentServerBean {

	private String serverName;
	private String serverAddress;
	private String userName;
	private String password;
	/**
	 * Null until set; ServerType.getServerTypeFromValue also returns null for an unknown
	 * description.
	 */
	private ServerType serverType;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ServerType getServerType() {
		return serverType;
	}

	public void setServerType(ServerType serverType) {
		this.serverType = serverType;
	}

}
