/*
 * Lets a signed-in user add or edit a named attachment server record. Each record is kept per user
 * in Bandana as XStream XML under the key "<user name>+<server name>", with "Anonymous" used when
 * there is no user. doDefault fills the form fields, either from a stored record named by the
 * selectedServerName request parameter or, for a new record, from the type parameter. validate
 * then checks the submitted fields, and execute copies them into attachmentServer, serialises it
 * and stores it. Reading and writing use the same XStream setup and the same package-named Bandana
 * context, so keys and XML agree.
 */
package com.lormerix.attachit.confluence.actions;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.lormerix.attachit.confluence.beans.AttachmentServerBean;
import com.lormerix.attachit.confluence.beans.RemoteServerFile;
import com.lormerix.attachit.confluence.beans.ServerType;
import com.lormerix.attachit.confluence.util.EnumConverter;
import com.lormerix.attachit.confluence.util.PluginProperties;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.Validateable;
import com.thoughtworks.xstream.XStream;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDavServerAction extends ConfluenceActionSupport implements
		PageAware, Validateable {
	private AbstractPage page;
	/**
	 * Filled field by field from the form in execute and then serialised, so whatever it held
	 * before is overwritten.
	 */
	private AttachmentServerBean attachmentServer = new AttachmentServerBean();
	/**
	 * These start as empty strings, so if the form omits them validate reports them as empty
	 * rather than meeting null.
	 */
	private String serverName = "";
	private String serverAddress = "";
	private String userName;
	private String password;
	/**
	 * This is the name the record had when it was loaded. When update is set, execute removes the
	 * key built from it, so a renamed server does not leave its old entry behind.
	 */
	private String previousServerName;
	private String serverType;
	private BandanaManager bandanaManager;
	private BandanaContext bandanaContext;
	private LabelManager labelManager;
	/**
	 * Set only when the update parameter or form value is true. It skips the duplicate-name check
	 * in validate and makes execute delete the old key first.
	 */
	private boolean update = false;
	/**
	 * Flags for the new-record form, set in doDefault from the type request parameter.
	 */
	private boolean boxNet = false;
	private boolean webDav = false;

	private Logger logger = LoggerFactory.getLogger(getClass());

	private List<RemoteServerFile> remoteServerFiles;

	public WebDavServerAction() {

		init();
	}

	/**
	 * The Bandana context is rooted at this class's package name, so every record this action
	 * writes shares one context and is told apart only by its key.
	 */
	private void init() {
		String rootKey = this.getClass().getPackage().getName();
		bandanaContext = new ConfluenceBandanaContext(rootKey);
	}

	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	public AttachmentServerBean getAttachmentServer() {
		return attachmentServer;
	}

	public void setAttachmentServer(AttachmentServerBean attachmentServer) {
		this.attachmentServer = attachmentServer;
	}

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

	public AbstractPage getPage() {
		return page;
	}

	public void setPage(AbstractPage page) {
		this.page = page;
	}

	/**
	 * The action needs a current page, at its latest version, that the user is allowed to view.
	 */
	public boolean isPageRequired() {
		return true;
	}

	public boolean isLatestVersionRequired() {
		return true;
	}

	public boolean isViewPermissionRequired() {
		return true;
	}

	public void setLabelManager(LabelManager labelManager) {
		this.labelManager = labelManager;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}

	public String getPreviousServerName() {
		return previousServerName;
	}

	public void setPreviousServerName(String previousServerName) {
		this.previousServerName = previousServerName;
	}

	public List<RemoteServerFile> getRemoteServerFiles() {
		return remoteServerFiles;
	}

	public void setRemoteServerFiles(List<RemoteServerFile> remoteServerFiles) {
		this.remoteServerFiles = remoteServerFiles;
	}

	public boolean isBoxNet() {
		return boxNet;
	}

	public void setBoxNet(boolean boxNet) {
		this.boxNet = boxNet;
	}

	public String getServerType() {
		return serverType;
	}

	public void setServerType(String serverType) {
		this.serverType = serverType;
	}

	public boolean isWebDav() {
		return webDav;
	}

	public void setWebDav(boolean webDav) {
		this.webDav = webDav;
	}

	public String doDefault() throws Exception {

		// A selectedServerName parameter means an existing record is being opened; without it a
		// new record is being started.
		String selectedServerName = ServletActionContext.getRequest()
				.getParameter("selectedServerName");
		logger.info("selectedServerName is " + selectedServerName);
		if (selectedServerName != null) {
			User user = AuthenticatedUserThreadLocal.getUser();
			String uName = user == null ? "Anonymous" : user.getName();

			XStream xStream = new XStream();
			xStream.registerConverter(new EnumConverter(), XStream.PRIORITY_VERY_HIGH);
			xStream.alias("AttachmentServer", AttachmentServerBean.class);
			xStream.setClassLoader(this.getClass().getClassLoader());

			// The key is built in the same format execute writes: user "u1" and server "docs" give
			// "u1+docs".
			String xmlString = (String) bandanaManager.getValue(bandanaContext,
					uName + "+" + selectedServerName);
			AttachmentServerBean selectedServer = (AttachmentServerBean) xStream
					.fromXML(xmlString);
			setServerName(selectedServer.getServerName());
			// A null address, user name or password in the stored record leaves that field at its
			// initial value ("" for the address, null for the others) instead of overwriting it.
			if (selectedServer.getServerAddress() != null) {
				setServerAddress(selectedServer.getServerAddress());
			}

			if (selectedServer.getUserName() != null) {
				setUserName(selectedServer.getUserName());
			}
			if (selectedServer.getPassword() != null) {
				setPassword(selectedServer.getPassword());
			}
			// Remembering the loaded name lets execute drop the old key if the user renames the
			// server during an update.
			setPreviousServerName(selectedServer.getServerName());
			// The type is held as its description string, which execute maps back through
			// ServerType.getServerTypeFromValue.
			setServerType(selectedServer.getServerType().getDescription());

			String updateStr = ServletActionContext.getRequest().getParameter(
					"update");

			// Only the exact string "true" turns on update mode; any other value, or no parameter
			// at all, treats the record as new.
			if (updateStr != null && !"".equals(updateStr)
					&& updateStr.equals("true")) {
				setUpdate(true);
			} else {
				setUpdate(false);
			}

		} else {
			// For a new record, "boxNet" selects box.net and any other non-null type falls back to
			// WebDAV. With no type parameter, neither flag nor serverType is set.
			String type = ServletActionContext.getRequest().getParameter("type");
			if (type != null) {
				if (type.equals("boxNet")) {
					setBoxNet(true);
					setServerType("boxNet");
				} else {
					setWebDav(true);
					setServerType("webDav");
				}
			}
		}

		return super.doDefault();
    }

	/**
	 * Runs before execute in the action framework, and each failing check adds its own error, so
	 * several can be shown at once. The name must be non-empty and, unless updating, not already
	 * stored for this user. box.net records need a user name and password but no address; every
	 * other type needs an address.
	 */
	@Override
	public void validate() {
		super.validate();
		if (serverName == null || "".equals(serverName)) {
			addActionError("Name cannot be empty!");
		} else {
			if (!update) {
				if (checkExistingServers(serverName)) {
					addActionError("This name is already used!");
				}
			}
		}
		if (!getServerType().equals("boxNet")) {
			if (serverAddress == null || "".equals(serverAddress)) {
				addActionError("Address cannot be empty!");
			}
		}
		if (getServerType().equals("boxNet")) {
			if (userName == null || "".equals(userName)) {
				addActionError("User name cannot be empty!");
			}
		}
		if (getServerType().equals("boxNet")) {
			if (password == null || "".equals(password)) {
				addActionError("Password cannot be empty!");
			}
		}

	}

	/**
	 * Builds the record from the form fields and writes it as XML under "<user>+<serverName>". A
	 * storage failure is only printed, and the method returns "success" either way.
	 */
	public String execute() {

		User user = AuthenticatedUserThreadLocal.getUser();
		String uName = user == null ? "Anonymous" : user.getName();

		logger.info("server name " + serverName + " server address "
				+ serverAddress + " username " + userName);
		// For box.net, the address comes from PluginProperties rather than the form, so the stored
		// record carries the configured box.net address.
		if (getServerType() != null && serverType.equals("boxNet")) {
			attachmentServer.setServerAddress(PluginProperties.getInstance()
					.getBoxNetAddress());
		} else {
			attachmentServer.setServerAddress(serverAddress);
		}

		attachmentServer.setServerName(serverName);
		attachmentServer.setUserName(userName);
		attachmentServer.setPassword(password);

		attachmentServer.setServerType(ServerType
				.getServerTypeFromValue(serverType));

		// This XStream setup matches the one in doDefault, including the alias and EnumConverter,
		// so what is written here can be read back there.
		XStream xStream = new XStream();
		xStream.registerConverter(new EnumConverter(), XStream.PRIORITY_VERY_HIGH);
		xStream.alias("AttachmentServer", AttachmentServerBean.class);
		xStream.setClassLoader(this.getClass().getClassLoader());
		String xml = xStream.toXML(attachmentServer);

		try {
			// On update, the old key is removed before the new one is written. Renaming "docs" to
			// "files" for user u1 drops "u1+docs" and adds "u1+files"; if the name is unchanged,
			// the same key is removed and rewritten.
			if (update) {
				bandanaManager.removeValue(bandanaContext, uName + "+"
						+ getPreviousServerName());
			}
			bandanaManager.setValue(bandanaContext, uName + "+" + serverName,
					xml);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "success";
	}

	/**
	 * Reports whether the current user already has a record with this name, using the key format
	 * execute writes. A null value means the name is free.
	 */
	private boolean checkExistingServers(String newServerName) {
		User user = AuthenticatedUserThreadLocal.getUser();
		String uName = user == null ? "Anonymous" : user.getName();

		String rootKey = this.getClass().getPackage().getName();
		bandanaContext = new ConfluenceBandanaContext(rootKey);
		// keys are stored as "<user name>+<server name>", and either name may hold a '+'
		return bandanaManager.getValue(bandanaContext, uName + "+" + newServerName) != null;
	}

}
