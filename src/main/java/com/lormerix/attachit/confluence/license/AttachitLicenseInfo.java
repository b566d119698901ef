/*
 * Serializable holder for the outcome of a license check: the update expiry date, server id, user
 * count and a message. A message-only constructor serves results that carry just a message.
 */
package com.lormerix.attachit.confluence.license;

import com.lormerix.attachit.confluence.util.AttachitMessage;

import java.io.Serializable;
import java.util.Date;

public class AttachitLicenseInfo implements Serializable {

	private Date updateExpiryDate;

	private String serverId;

	private int confluenceUsers;

	/**
	 * AttachitLicenseProtection.verify returns a result at once when installing the license yields
	 * a non-null message here, without running verification.
	 */
	private AttachitMessage message;

	public AttachitLicenseInfo() {
	}

	public AttachitLicenseInfo(AttachitMessage message) {
		this.message = message;
	}

	public Date getUpdateExpiryDate() {
		return updateExpiryDate;
	}

	public void setUpdateExpiryDate(Date updateExpiryDate) {
		this.updateExpiryDate = updateExpiryDate;
	}

	public AttachitMessage getMessage() {
		return message;
	}

	public void setMessage(AttachitMessage message) {
		this.message = message;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public int getConfluenceUsers() {
		return confluenceUsers;
	}

	public void setConfluenceUsers(int confluenceUsers) {
		this.confluenceUsers = confluenceUsers;
	}

}
