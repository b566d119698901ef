/*
 * Describes one entry of a remote server's listing: its server, name, path URL, content type, date
 * and size, all as text, plus whether it is a folder. Values are set one by one through setters
 * and read back unchanged; nothing is checked or derived here.
 */
package com.lormerix.attachit.confluence.beans;

/**
 * A file or folder listed on a remote server.
 */
public class RemoteServerFile {

	private String serverName;
	private String fileName;
	private String filePathUrl;
	private String contentType;
	private String fileDate;
	private String fileSize;
	/**
	 * Boxed, so it is null until set, and unboxing getCollection() in a condition then throws
	 * NullPointerException.
	 */
	private Boolean collection;

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePathUrl() {
		return filePathUrl;
	}

	public void setFilePathUrl(String filePathUrl) {
		this.filePathUrl = filePathUrl;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFileDate() {
		return fileDate;
	}

	public void setFileDate(String fileDate) {
		this.fileDate = fileDate;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public Boolean getCollection() {
		return collection;
	}

	public void setCollection(Boolean collection) {
		this.collection = collection;
	}

}
