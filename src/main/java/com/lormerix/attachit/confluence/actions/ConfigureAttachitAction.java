/*
 * Shows and updates the add-on's license state on a Confluence admin screen. doDefault gathers the
 * plugin version, the server id from the sidManager component and the result of the license check,
 * and turns them into display strings. The license check runs against the web application's root
 * directory. execute copies every uploaded multipart file into that same root directory, so a
 * later doDefault passes the folder holding the upload to the license check. Both methods read the
 * servlet request injected through setServletRequest, so it must be set before either runs.
 */
package com.lormerix.attachit.confluence.actions;

import com.atlassian.config.ConfigurationException;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.ConfluenceSidManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.xwork.FileUploadUtils;
import com.lormerix.attachit.confluence.license.AttachitLicenseInfo;
import com.lormerix.attachit.confluence.license.AttachitLicenseProtection;
import com.lormerix.attachit.confluence.util.AttachmentUtil;
import com.lormerix.attachit.confluence.util.PluginProperties;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.webwork.interceptor.ServletRequestAware;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigureAttachitAction extends ConfluenceActionSupport implements
		ServletRequestAware {
	private File licenseFile;
	/**
	 * Request injected by WebWork. execute casts it to MultiPartRequestWrapper, so it must be a
	 * multipart request whenever execute runs.
	 */
	private HttpServletRequest multiPartRequest;
	private String pluginVersion;
	private String licenseStatus;
	private String updateExpiryDate;
	private String serverId;
	private int userCount;

	private Logger logger = LoggerFactory.getLogger(this.getClass());

	public File getLicenseFile() {
		return licenseFile;
	}

	public void setLicenseFile(File licenseFile) {
		this.licenseFile = licenseFile;
	}

	public void setServletRequest(HttpServletRequest req) {
		this.multiPartRequest = req;
	}

	public String getPluginVersion() {
		return pluginVersion;
	}

	public void setPluginVersion(String pluginVersion) {
		this.pluginVersion = pluginVersion;
	}

	public String getLicenseStatus() {
		return licenseStatus;
	}

	public void setLicenseStatus(String licenseStatus) {
		this.licenseStatus = licenseStatus;
	}

	public String getUpdateExpiryDate() {
		return updateExpiryDate;
	}

	public void setUpdateExpiryDate(String updateExpiryDate) {
		this.updateExpiryDate = updateExpiryDate;
	}

	public String getServerId() {
		return serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public int getUserCount() {
		return userCount;
	}

	public void setUserCount(int userCount) {
		this.userCount = userCount;
	}

	@Override
	public String doDefault() throws Exception {
		PluginProperties prop = PluginProperties.getInstance();
		this.setPluginVersion(prop.getVersion());
		this.setServerId(getConfluenceServerId());
		// The license is looked up from the real filesystem path of the web root, the same
		// directory that execute writes uploads to.
		AttachitLicenseInfo licenseInfo = AttachitLicenseProtection
				.checkLicense(multiPartRequest.getSession().getServletContext()
						.getRealPath("/"));

		// A non-null message means the check did not pass. Its key is resolved through the
		// action's i18n bundle and appended after "Not Licensed! ".
		if (licenseInfo.getMessage() != null) {
			this.setLicenseStatus("Not Licensed! "
					+ getText(licenseInfo.getMessage().getMessageKey()));
		} else {
			this.setLicenseStatus("Licensed!");
		}

		// When the license info carries no update expiry date, the field stays null and nothing is
		// shown for it.
		if (licenseInfo.getUpdateExpiryDate() != null) {
			this.setUpdateExpiryDate(AttachmentUtil.formatDate(licenseInfo
					.getUpdateExpiryDate()));
		}

		this.setUserCount(licenseInfo.getConfluenceUsers());

		return super.doDefault();
	}

	/**
	 * Execute attachit license file mechanism.
	 */
	public String execute() throws Exception {
		logger.info(" file content type "
				+ multiPartRequest.getContentType());
		// The cast throws ClassCastException if the form was not posted as multipart.
		MultiPartRequestWrapper multiWrapper = (MultiPartRequestWrapper) multiPartRequest;
		Enumeration fileParameters = multiWrapper.getFileParameterNames();
		while (fileParameters.hasMoreElements()) {
			String inputValue = (String) fileParameters.nextElement();
			// getFiles, getFileNames, getContentTypes and getFileSystemNames are read as parallel
			// arrays: index i in each describes the same uploaded entry.
			File[] files = multiWrapper.getFiles(inputValue);
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// A null entry means the wrapper could not store that upload. The whole request
				// then fails with a FileUploadException naming that entry, and files copied
				// earlier in the loop stay written.
				if (file == null) {
					FileUploadUtils.FileUploadException fileUploadException = new FileUploadUtils.FileUploadException();
					fileUploadException.addError("Error uploading: "
							+ multiWrapper.getFileSystemNames(inputValue)[i]);
					throw fileUploadException;
				}

				if (file != null) {
					FileUploadUtils.UploadedFile uploadedFile = new FileUploadUtils.UploadedFile(file,
							multiWrapper.getFileNames(inputValue)[i],
							multiWrapper.getContentTypes(inputValue)[i]);
					String realPath = multiPartRequest.getSession()
							.getServletContext().getRealPath("/");
					// keep only the last name part so the upload stays in the web root
					File fileToCreate = new File(realPath,
							new File(uploadedFile.getFileName()).getName());
					// The whole upload is read into memory and written in one call, replacing any
					// file of the same name in the web root. For example, an upload named
					// ../x/license.key is written as license.key.
					FileOutputStream fileOutStream = new FileOutputStream(
							fileToCreate);
					fileOutStream.write(FileUtils.readFileToByteArray(file));
					fileOutStream.flush();
					fileOutStream.close();
				}
			}
		}

		return "success";
	}

	/**
	 * Reads the server id through the container's sidManager component. On ConfigurationException
	 * the trace is printed and an empty id is returned, so doDefault can still render the page.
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
}
