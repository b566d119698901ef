/*
 * Lists the WebDAV servers the current user has saved, attaches a file fetched from a plain URL to
 * the current page, and deletes a saved server. Servers are stored in Bandana as XStream XML under
 * "<userName>+<serverName>", in a context named after this package, the same one
 * DownloadExternalResourceAction reads. doDefault runs the license check first and stops with
 * "error" if the check reports a message. execute downloads fileAddressUrl with commons HttpClient
 * into a temporary folder and hands it to WebDavUtil to attach. doDelete removes one entry.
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
import com.lormerix.attachit.confluence.license.AttachitLicenseInfo;
import com.lormerix.attachit.confluence.license.AttachitLicenseProtection;
import com.lormerix.attachit.confluence.util.AttachmentUtil;
import com.lormerix.attachit.confluence.util.EnumConverter;
import com.lormerix.attachit.confluence.util.WebDavUtil;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.interceptor.ServletRequestAware;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListServersAction extends ConfluenceActionSupport implements
		PageAware, ServletRequestAware {

	private AbstractPage page;
	private BandanaManager bandanaManager;
	private BandanaContext bandanaContext;
	/**
	 * Starts empty and is filled only by doDefault, so the view sees an empty list when no saved
	 * server matches.
	 */
	private List<AttachmentServerBean> servers = new ArrayList<AttachmentServerBean>();
	/**
	 * Absolute URL of the file that execute downloads, bound from the form.
	 */
	private String fileAddressUrl;
	/**
	 * Injected by WebWork. doDefault reads the web root path from it for the license check.
	 */
	private HttpServletRequest req;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	

	public ListServersAction() {
		init();
	}

	private void init() {

		String rootKey = this.getClass().getPackage().getName();

		bandanaContext = new ConfluenceBandanaContext(rootKey);

	}
	
	public void setServletRequest(HttpServletRequest req) {
		 this.req = req;
	}

	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	public AbstractPage getPage() {
		return page;
	}

	public void setPage(AbstractPage page) {
		this.page = page;
	}

	public boolean isPageRequired() {
		return true;
	}

	public boolean isLatestVersionRequired() {
		return true;
	}

	public boolean isViewPermissionRequired() {
		return true;
	}

	public List<AttachmentServerBean> getServers() {
		return servers;
	}

	public void setServers(List<AttachmentServerBean> servers) {
		this.servers = servers;
	}

	public String getFileAddressUrl() {
		return fileAddressUrl;
	}

	public void setFileAddressUrl(String fileAddressUrl) {
		this.fileAddressUrl = fileAddressUrl;
	}

	@Override
	public String doDefault() throws Exception {
		AttachitLicenseInfo licenseInfo = AttachitLicenseProtection.checkLicense(req
				.getSession().getServletContext().getRealPath("/"));

		if (licenseInfo.getMessage() != null) {
			addActionError(getText(licenseInfo.getMessage().getMessageKey()));
			return "error";
		}
		
		User user = AuthenticatedUserThreadLocal.getUser();
		String userName = user == null ? "Anonymous" : user.getName();

		XStream xStream = new XStream();
		xStream.registerConverter(new EnumConverter(), XStream.PRIORITY_VERY_HIGH);
		xStream.alias("AttachmentServer", AttachmentServerBean.class);
		xStream.setClassLoader(this.getClass().getClassLoader());

		String rootKey = this.getClass().getPackage().getName();

		// Rebuilds the same package-named context that init already created.
		bandanaContext = new ConfluenceBandanaContext(rootKey);

		Iterable<String> keys = bandanaManager.getKeys(bandanaContext);

		// keys have the form "<userName>+<serverName>", and either name may hold a '+'
		for (String key : keys) {
			if (key.startsWith(userName + "+")) {
				String xmlString = (String) bandanaManager.getValue(
						bandanaContext, key);
				AttachmentServerBean server = (AttachmentServerBean) xStream
						.fromXML(xmlString);
				// The exact match drops another user's entries whose name only begins the same
				// way. For user bob, the key "bob+x+srv" passes startsWith; if its bean's server
				// is named "srv", the rebuilt key "bob+srv" differs and it is skipped. If the
				// server is named "x+srv", the entry is kept.
				if (key.equals(userName + "+" + server.getServerName())) {
					servers.add(server);
				}
			}
		}
		return super.doDefault();
	}

	public String execute() {

		File tempFile = null;
		File tempFolder = null;
		String contentType = "";
		HttpClient httpclient = new HttpClient();
		GetMethod get = new GetMethod(getFileAddressUrl());
		String fileName="file";
		try {
			fileName = get.getURI().getName();
		} catch (URIException e1) {
			e1.printStackTrace();
		}
		
		try
		{
			// Any status of 300 or more, redirects included, becomes an IOException and is
			// reported as a failed download.
			if (httpclient.executeMethod(get) >= 300) {
				throw new IOException(get.getStatusLine().toString());
			}
			// If the response has no Content-Type header, getResponseHeader returns null. The
			// exception that follows is caught below and reported as a failed download.
			Header header = get.getResponseHeader("Content-Type");
			contentType = header.getValue();
			InputStream inputStream = get.getResponseBodyAsStream();
	
			// the download is written into a folder of its own, under the file's name
			tempFolder = Files.createTempDirectory("attachit").toFile();
			tempFile = new File(tempFolder, fileName);
	
			// write the inputStream to a FileOutputStream
			OutputStream out = new FileOutputStream(tempFile);
	
			int read = 0;
			byte[] bytes = new byte[1024];
	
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
	
		if (tempFile != null) {
			// No saved server is involved because the file came from a plain URL, so null is
			// passed. The page set next is where the file is attached.
			WebDavUtil webDavUtil = new WebDavUtil(null);
			webDavUtil.setPage(this.getPage());
			Collection<String> errors = webDavUtil.executeAttachFile(tempFile, contentType);
			if (errors != null) {
				for (String error : errors) {
					addActionError(error);
				}
			}
		}
	
		// Runs on every path, including after a failed download, when tempFolder may still be
		// null.
		AttachmentUtil.deleteFile(tempFolder);

		// Any error from the download or the attach step yields "error".
		return getActionErrors().isEmpty() ? "success" : "error";
	}

	public String doDelete() {

		// The key combines the current user's name with the posted server name, so only that
		// user's entry can be removed. Without a server name nothing is removed, and "success" is
		// returned either way.
		User user = AuthenticatedUserThreadLocal.getUser();
		String userName = user == null ? "Anonymous" : user.getName();
		String selectedServerName = ServletActionContext.getRequest()
				.getParameter("selectedServerName");
		logger.info("selectedServerName is " + selectedServerName);
		if (selectedServerName != null) {
			bandanaManager.removeValue(bandanaContext, userName + "+"
					+ selectedServerName);
		}
		return "success";
	}

}
