/*
 * Lets a user browse a WebDAV server they saved earlier and attach chosen remote files to the
 * current Confluence page. Each server is stored in Bandana as XStream XML under the key
 * "<userName>+<serverName>", with users who are not logged in stored as "Anonymous". Every entry
 * point rebuilds the same XStream setup to read that XML back into an AttachmentServerBean.
 * doDefault lists the server's root folder, and doListSubFolderFiles lists a deeper folder and
 * works out the parent link. execute downloads each selected file into a temporary folder, hands
 * it to WebDavUtil for attaching, then deletes the folder.
 */
package com.lormerix.attachit.confluence.actions;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.user.User;
import com.lormerix.attachit.confluence.beans.AttachmentServerBean;
import com.lormerix.attachit.confluence.beans.RemoteServerFile;
import com.lormerix.attachit.confluence.util.AttachmentUtil;
import com.lormerix.attachit.confluence.util.EnumConverter;
import com.lormerix.attachit.confluence.util.WebDavUtil;
import com.opensymphony.webwork.ServletActionContext;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadExternalResourceAction extends ConfluenceActionSupport
		implements PageAware {

	/**
	 * Injected through the setter. Every action method reads from it, so injection must have
	 * happened before any of them runs.
	 */
	private BandanaManager bandanaManager;
	/**
	 * Keyed by the package name, which ListServersAction shares, so the entries that
	 * ListServersAction lists and deletes are the same ones read here.
	 */
	private BandanaContext bandanaContext;
	/**
	 * Folder contents shown by the view, filled by doDefault or by doListSubFolderFiles.
	 */
	private List<RemoteServerFile> remoteServerFiles;
	private String serverName;
	private AbstractPage page;
	/**
	 * URLs of the remote files the user ticked, bound from the request. execute treats null and
	 * empty alike and attaches nothing.
	 */
	private List<String> selectedFileData;
	/**
	 * Folder currently shown. doDefault sets it to the server's root address, and
	 * doListSubFolderFiles sets it to the path it listed.
	 */
	private String parentFolderPath;
	private String parentFolderPathUrl;
	/**
	 * Starts false for the root listing. doListSubFolderFiles sets it true only when the listed
	 * path differs from the server's stored address.
	 */
	private Boolean showParentLink = Boolean.FALSE;
	private Logger logger = LoggerFactory.getLogger(this.getClass());

	public DownloadExternalResourceAction() {
		init();
	}

	private void init() {

		String rootKey = this.getClass().getPackage().getName();

		bandanaContext = new ConfluenceBandanaContext(rootKey);

	}

	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	public List<RemoteServerFile> getRemoteServerFiles() {
		return remoteServerFiles;
	}

	public void setRemoteServerFiles(List<RemoteServerFile> remoteServerFiles) {
		this.remoteServerFiles = remoteServerFiles;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public List<String> getSelectedFileData() {
		return selectedFileData;
	}

	public void setSelectedFileData(List<String> selectedFileData) {
		this.selectedFileData = selectedFileData;
	}

	public AbstractPage getPage() {
		return page;
	}

	public void setPage(AbstractPage page) {
		this.page = page;
	}

	/**
	 * PageAware flags: the action needs a page, its latest version, and view permission on that
	 * page.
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

	public String getParentFolderPath() {
		return parentFolderPath;
	}

	public void setParentFolderPath(String parentFolderPath) {
		this.parentFolderPath = parentFolderPath;
	}

	public Boolean getShowParentLink() {
		return showParentLink;
	}

	public void setShowParentLink(Boolean showParentLink) {
		this.showParentLink = showParentLink;
	}

	public String getParentFolderPathUrl() {
		return parentFolderPathUrl;
	}

	public void setParentFolderPathUrl(String parentFolderPathUrl) {
		this.parentFolderPathUrl = parentFolderPathUrl;
	}

	@Override
	public String doDefault() throws Exception {
		// The server is taken from the selectedServerName request parameter, while execute instead
		// uses the bound serverName property.
		String selectedServerName = ServletActionContext.getRequest()
				.getParameter("selectedServerName");
		User user = AuthenticatedUserThreadLocal.getUser();
		String userName = user == null ? "Anonymous" : user.getName();

		XStream xStream = new XStream();
		// The enum converter gets very high priority so it is chosen before XStream's defaults.
		// The alias maps the stored root element to AttachmentServerBean, and the action's class
		// loader is given so XStream can resolve the plugin's classes.
		xStream.registerConverter(new EnumConverter(), XStream.PRIORITY_VERY_HIGH);
		xStream.alias("AttachmentServer", AttachmentServerBean.class);
		xStream.setClassLoader(this.getClass().getClassLoader());

		// Key example: user jdoe with server Files gives "jdoe+Files".
		String xmlString = (String) bandanaManager.getValue(bandanaContext,
				userName + "+" + selectedServerName);
		AttachmentServerBean selectedServer = (AttachmentServerBean) xStream
				.fromXML(xmlString);
		logger.info("selected server address is "
				+ selectedServer.getServerAddress());
		WebDavUtil webDavUtil = new WebDavUtil(selectedServer);
		webDavUtil.setPage(page);
		// Both listing methods pass false here. execute passes true when fetching a single file's
		// details.
		remoteServerFiles = webDavUtil.getWebDavResources(
				selectedServer.getServerAddress(), false);
		this.setServerName(selectedServerName);
		this.setParentFolderPath(selectedServer.getServerAddress());
		return super.doDefault();
	}

	public String doAttach() {
		return "";

	}

	public String execute() {
		User user = AuthenticatedUserThreadLocal.getUser();
		String userName = user == null ? "Anonymous" : user.getName();

		XStream xStream = new XStream();
		xStream.registerConverter(new EnumConverter(), XStream.PRIORITY_VERY_HIGH);
		xStream.alias("AttachmentServer", AttachmentServerBean.class);
		xStream.setClassLoader(this.getClass().getClassLoader());

		// serverName must be posted back with the form, and the key is built the same way as in
		// doDefault.
		String xmlString = (String) bandanaManager.getValue(bandanaContext,
				userName + "+" + getServerName());
		AttachmentServerBean selectedServer = (AttachmentServerBean) xStream
				.fromXML(xmlString);

		// Each URL is handled on its own. A failure adds an action error and the loop moves on, so
		// some files may be attached while others fail.
		if (selectedFileData != null && selectedFileData.size() > 0) {
			for (String fileUrl : selectedFileData) {
				WebDavUtil webdavutil = new WebDavUtil(selectedServer);
				// Only the first entry returned for the URL is used, for its file name and content
				// type.
				List<RemoteServerFile> remoteFilelist = webdavutil
						.getWebDavResources(fileUrl, true);
				RemoteServerFile remoteFile = null;
				if (remoteFilelist != null && remoteFilelist.size() > 0) {
					remoteFile = remoteFilelist.get(0);
					InputStream inputStream = webdavutil
							.getWebDavResource(fileUrl);

					if (inputStream != null) {
						File tempFile = null;
						File tempFolder = null;
						try {
							// the download is written into a folder of its own, under the file's name
							tempFolder = Files.createTempDirectory("attachit").toFile();
							// A fresh temporary directory per file lets the local copy keep the
							// remote file's name without clashing with another download.
							tempFile = new File(tempFolder, remoteFile.getFileName());

							// write the inputStream to a FileOutputStream
							OutputStream out = new FileOutputStream(tempFile);

							int read = 0;
							byte[] bytes = new byte[1024];

							// Copies in 1 KB chunks until read returns 0 or -1.
							while ((read = inputStream.read(bytes)) > 0) {
								out.write(bytes, 0, read);
							}

							out.close();
							inputStream.close();

						} catch (Exception e) {
							e.printStackTrace();
							// a failed or partial download is not attached
							tempFile = null;
							addActionError(getText("attachit.download.failed"));
						}

						// tempFile is null only when the copy threw, so only complete downloads
						// reach executeAttachFile.
						if (tempFile != null) {
							WebDavUtil webDavUtil = new WebDavUtil(
									selectedServer);
							webDavUtil.setPage(this.getPage());

							Collection<String> errors = webDavUtil
									.executeAttachFile(tempFile,
											remoteFile.getContentType());
							if (errors != null && errors.size() > 0) {
								for (String error : errors) {
									addActionError(error);
								}
							}
						}

						// Runs whether or not attaching succeeded. If createTempDirectory itself
						// threw, tempFolder is still null here.
						AttachmentUtil.deleteFile(tempFolder);
					} else {
						addActionError(getText("attachit.download.failed"));
					}
				} else {
					addActionError(getText("attachit.download.failed"));
				}
			}
		}

		// Any single failure across all selected files makes the request return INPUT with the
		// collected errors.
		if (!getActionErrors().isEmpty()) {
			return INPUT;
		}
		return SUCCESS;
	}

	/**
	 * Reads the path, serverName and parentFolderPath request parameters, where path is the folder
	 * to list.
	 */
	public String doListSubFolderFiles() {
		String path = ServletActionContext.getRequest().getParameter("path");
		String selectedServerName = ServletActionContext.getRequest()
				.getParameter("serverName");
		parentFolderPath = ServletActionContext.getRequest().getParameter(
				"parentFolderPath");
		User user = AuthenticatedUserThreadLocal.getUser();
		String userName = user == null ? "Anonymous" : user.getName();

		XStream xStream = new XStream();
		xStream.registerConverter(new EnumConverter(), XStream.PRIORITY_VERY_HIGH);
		xStream.alias("AttachmentServer", AttachmentServerBean.class);
		xStream.setClassLoader(this.getClass().getClassLoader());

		String xmlString = (String) bandanaManager.getValue(bandanaContext,
				userName + "+" + selectedServerName);
		AttachmentServerBean selectedServer = (AttachmentServerBean) xStream
				.fromXML(xmlString);
		WebDavUtil webDavUtil = new WebDavUtil(selectedServer);
		webDavUtil.setPage(page);
		remoteServerFiles = webDavUtil.getWebDavResources(path, false);

		// This is a plain string comparison, so a path that differs from the stored address only
		// by a trailing slash still shows the parent link.
		if (path.equals(selectedServer.getServerAddress())) {
			setShowParentLink(false);
		} else {
			setShowParentLink(true);
		}

		if (getParentFolderPath() != null && !"".equals(parentFolderPath)) {
			setParentFolderPathUrl(parentFolderPath);
		} else {
			setParentFolderPathUrl(selectedServer.getServerAddress());
		}
		int index = path.lastIndexOf("/");
		setParentFolderPathUrl(path.substring(0, index));

		// The listed path becomes the current folder for the next step down or up.
		setParentFolderPath(path);
		return SUCCESS;
	}
}
