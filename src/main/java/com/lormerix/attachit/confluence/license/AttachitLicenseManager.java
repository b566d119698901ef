/*
 * Extends the library LicenseManager with checks specific to this plugin. validate first runs the
 * superclass validation, then reads an XML properties block from the content info and records the
 * user count and update expiry. It rejects the license if it is past its end date, bound to
 * another Confluence server id, sized for fewer users than Confluence's own license, or has an
 * update expiry below pluginBuildDate. Each failure surfaces as an AttachitLicenseException whose
 * message is a key such as action.error.license.expired, or the underlying error text.
 */
package com.lormerix.attachit.confluence.license;

import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.license.License;
import com.atlassian.spring.container.ContainerManager;
import com.lormerix.attachit.confluence.util.AttachmentUtil;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseParam;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

public class AttachitLicenseManager extends LicenseManager {

	/**
	 * Compared in validate with update_expiry converted to milliseconds; licenses whose update
	 * expiry falls below it are rejected.
	 */
	private long pluginBuildDate = 1999155832;
	private String serverId;
	private int userCount;
	private Date updateExpiryDate;

	public String getServerId() {
		return serverId;
	}

	public AttachitLicenseManager(LicenseParam param) {
		super(param);

	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public Date getUpdateExpiryDate() {
		return updateExpiryDate;
	}

	public void setUpdateExpiryDate(Date updateExpiryDate) {
		this.updateExpiryDate = updateExpiryDate;
	}

	protected synchronized void validate(LicenseContent content)
			throws AttachitLicenseException {
		try {
			super.validate(content);
		} catch (LicenseContentException e1) {
			e1.printStackTrace();
			throw new AttachitLicenseException(e1.getMessage());
		}
		// The info is read as a Properties XML document with the keys license_type, server_id,
		// update_expiry and users. A missing users or update_expiry makes the parse calls throw,
		// and the generic catch wraps that error.
		String xmlInputString = (String) content.getInfo();
		Properties properties = new Properties();
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				xmlInputString.getBytes());
		try {
			properties.loadFromXML(byteArrayInputStream);
			String license_type = (String) properties.get("license_type");
			String server_id = (String) properties.get("server_id");
			String update_expiry = (String) properties.get("update_expiry");
			String users = (String) properties.get("users");
			Date start = content.getNotBefore();
			Date end = content.getNotAfter();
			System.out.println("update_expiry: " + update_expiry
					+ " server_id: " + server_id + " license_type: "
					+ license_type + " user amount: " + users + " start "
					+ AttachmentUtil.formatDate(content.getNotBefore())
					+ " end "
					+ AttachmentUtil.formatDate(content.getNotAfter()));
			// userCount and updateExpiryDate are set before the expiry, server and user checks, so
			// they hold the license's values even when one of those checks then rejects it.
			this.setUserCount(Integer.parseInt(users));
			// update_expiry is taken as seconds and multiplied into milliseconds for Date: "86400"
			// becomes 86,400,000 ms.
			this.setUpdateExpiryDate(new Date(Long.parseLong(update_expiry)
					* 1000));
			Calendar endCal = Calendar.getInstance();
			endCal.setTime(end);
			Calendar nowCal = Calendar.getInstance();
			nowCal.setTime(new Date());
			// Only the end date is checked here. Calendar.after is strict, so a license ending at
			// this exact moment still passes.
			if (nowCal.after(endCal)) {
				throw new AttachitLicenseException(
						"action.error.license.expired");
			}
			String confluenceServerId = getConfluenceServerId();
			// A license whose server_id is the literal TRIAL_SERVER_ID matches any Confluence
			// server; otherwise the server_id must equal the sid from sidManager.
			if (!confluenceServerId.equals(server_id)
					&& !server_id.equals("TRIAL_SERVER_ID")) {
				throw new AttachitLicenseException(
						"action.error.license.serverId.mismatch");
			}
			int confluenceUserCount = getConfluenceUserCount();
			// The license must allow at least as many users as Confluence's own license: 50
			// Confluence users against users "25" fails, while 50 against "50" passes.
			if (confluenceUserCount > Integer.parseInt(users)) {
				throw new AttachitLicenseException(
						"action.error.license.userCount.mismatch");
			}
			Date updateExpiryDate = new Date(Long.parseLong(update_expiry)
					* 1000);
			// update_expiry "2000" gives 2,000,000 ms, which is compared with pluginBuildDate;
			// anything smaller is refused with the plugin version key.
			if ((Long.parseLong(update_expiry) * 1000) < pluginBuildDate) {
				throw new AttachitLicenseException(
						"action.error.license.plugin.version.mismatch");
			}
			this.setServerId(server_id);

		} catch (AttachitLicenseException e) {
			throw new AttachitLicenseException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new AttachitLicenseException(e.getMessage());
		}
	}

	/**
	 * Returns "" if the sid cannot be read, which then fails the server id check unless the
	 * license is a trial.
	 */
	private String getConfluenceServerId() {
		String sid = "";
		ConfluenceSidManager sidManager = (ConfluenceSidManager) ContainerManager
				.getComponent("sidManager");
		try {
			sid = sidManager.getSid();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		return sid;
	}

	/**
	 * Gives the number of users allowed by the Confluence license registered under "CONF" in the
	 * Atlassian license manager.
	 */
	private int getConfluenceUserCount() {
		com.atlassian.license.LicenseManager licenseManager = com.atlassian.license.LicenseManager
				.getInstance();
		License confluenceLicense = licenseManager.getLicense("CONF");
		int confluenceUserCount = confluenceLicense.getUsers();
		return confluenceUserCount;
	}
}
