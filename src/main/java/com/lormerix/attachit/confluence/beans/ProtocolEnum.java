package com.lormerix.attachit.confluence.beans;

public enum ProtocolEnum {

	HTTP, HTTPS;

	public static ProtocolEnum getProtocolEnumFromValue(String pro) {
		for (ProtocolEnum val : ProtocolEnum.values()) {
			if (val.name().equals(pro)) {
				return val;
			}

		}
		return null;
	}

}
