/*
 * Two protocol constants, plus a lookup by their exact constant name.
 */
package com.lormerix.attachit.confluence.beans;

public enum ProtocolEnum {

	HTTP, HTTPS;

	/**
	 * The match on the constant name is case-sensitive: "HTTPS" gives HTTPS, while "https", null
	 * or any unknown name gives null.
	 */
	public static ProtocolEnum getProtocolEnumFromValue(String name) {
		for (ProtocolEnum val : ProtocolEnum.values()) {
			if (val.name().equals(name)) {
				return val;
			}

		}
		return null;
	}

}
