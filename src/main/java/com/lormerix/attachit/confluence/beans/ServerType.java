/*
 * Names the two kinds of remote server, each with a description string; getServerTypeFromValue
 * finds a kind by exact, case-sensitive description, or gives null.
 */
package com.lormerix.attachit.confluence.beans;

public enum ServerType {

	WEBDAV("webDav"), BOXNET("boxNet");

	private final String description;

	private ServerType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public static ServerType getServerTypeFromValue(String description) {
		for (ServerType val : ServerType.values()) {
			if (val.getDescription().equals(description)) {
				return val;
			}

		}
		return null;
	}

}
