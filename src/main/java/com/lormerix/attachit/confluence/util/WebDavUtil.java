/*
 * Attaches a local file to a Confluence page and reads listings and file streams from a WebDAV
 * server with the Sardine client. Attaching runs RemoteAttachFileHelper for validation and
 * RemoteAttachmentStorer for storage, with the page set beforehand as the target. Listing and
 * download build a client from the AttachmentServerBean's credentials and print and swallow every
 * exception, so failures show up as empty lists or null streams.
 */
package com.lormerix.attachit.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.xwork.FileUploadUtils;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.SardineFactory;
import com.lormerix.attachit.confluence.beans.AttachmentServerBean;
import com.lormerix.attachit.confluence.beans.RemoteServerFile;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebDavUtil {
    private AbstractPage page;
    private Logger logger = LoggerFactory.getLogger(getClass());
    private List<RemoteServerFile> remoteServerFiles = new ArrayList<RemoteServerFile>();
    private AttachmentServerBean attachmentServer;


    public WebDavUtil(AttachmentServerBean attachmentServer) {
        this.attachmentServer = attachmentServer;
    }

    public AttachmentServerBean getAttachmentServer() {
        return attachmentServer;
    }

    public void setAttachmentServer(AttachmentServerBean attachmentServer) {
        this.attachmentServer = attachmentServer;
    }

    public AbstractPage getPage() {
        return page;
    }

    public void setPage(AbstractPage page) {
        this.page = page;
    }


    public List<RemoteServerFile> getRemoteServerFiles() {
        return remoteServerFiles;
    }

    public void setRemoteServerFiles(List<RemoteServerFile> remoteServerFiles) {
        this.remoteServerFiles = remoteServerFiles;
    }

    public Collection<String> executeAttachFile(File file, String contentType) {

        // With a value of one, validateAttachments checks the single file once.
        int maxAttachmentsToShow = 1;
        RemoteAttachFileHelper remoteAttachFileHelper = new RemoteAttachFileHelper(file, maxAttachmentsToShow, contentType);

        try {
            // A failure here is only printed; validation still runs on whatever is in the upload
            // list.
            remoteAttachFileHelper.initUploadFiles();
        } catch (FileUploadUtils.FileUploadException e) {

            e.printStackTrace();

        }

        remoteAttachFileHelper.validateAttachments();

        // Only an error-free file is stored; the managers come from the Spring container by bean
        // name, and the target is the page set through setPage.
        if (remoteAttachFileHelper.getErrors().isEmpty()) {
            RemoteAttachmentStorer storer = new RemoteAttachmentStorer(remoteAttachFileHelper);
            AttachmentManager attachmentManager = (AttachmentManager) ContainerManager.getComponent("attachmentManager");
            FileUploadManager fileUploadManager = (FileUploadManager) ContainerManager.getComponent("fileUploadManager");

            storer.setAttachmentManager(attachmentManager);
            storer.setFileUploadManager(fileUploadManager);

            storer.attachFiles(getContentEntityObject());

            storer.getFilenamesSuccessfullyAttached();
        } else {
            // The helper's own error set is returned, not a copy.
            return remoteAttachFileHelper.getErrors();
        }

        // A null return means the file was attached.
        return null;
    }

    private ContentEntityObject getContentEntityObject() {
        return getPage();
    }


    public List<RemoteServerFile> getWebDavResources(String uri,boolean singleResource) {
        // A single-resource address is used as given; a collection address is escaped first.
        String escapedUri = singleResource?uri:AttachmentUtil.getEscapedUrlString(uri);

        Sardine sardine = null;

        boolean authenticated = false;

        String userName = this.attachmentServer.getUserName();
        String password = this.attachmentServer.getPassword();

        // Credentials are used only when both user name and password are non-null; otherwise an
        // anonymous client is created.
        if ((userName != null) && (password != null)) {
            authenticated = true;
        }

        try {
            sardine = authenticated ? SardineFactory.begin(userName, password) : SardineFactory.begin();
        } catch (Exception e) {

            e.printStackTrace();
        }

        List<DavResource> resources = new ArrayList<DavResource>();
        try {
            // If the client could not be created, sardine is null and this call throws; the catch
            // swallows that, the list stays empty, and the method returns no files.
            resources = sardine.list(escapedUri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<RemoteServerFile> remoteServerFiles = new ArrayList<RemoteServerFile>();
        if (resources != null && resources.size() > 0) {

             // a collection listing starts with the collection itself, which is skipped
             for (int i = singleResource?0:1;i < resources.size(); i++) {
                DavResource resource = resources.get(i);

                 System.out.println(" resource info "+resource.getName());
                RemoteServerFile remoteServerFile = new RemoteServerFile();
                remoteServerFile.setServerName(this.attachmentServer.getServerName());
                remoteServerFile.setFileName(resource.getName());
                // a single resource is listed from its own address
                String filePathUrl = singleResource?uri:uri+"/"+resource.getName();
                // For a collection the child path is the unescaped uri plus the resource name,
                // e.g. "docs" and "a b.pdf" give "docs/a b.pdf" before escaping.
                remoteServerFile.setFilePathUrl(AttachmentUtil.getEscapedUrlString(filePathUrl));
                remoteServerFile.setContentType(resource.getContentType());

                // Directories are only flagged as collections; date and size are filled for files
                // alone, the size formatted by AttachmentUtil from the content length.
                if (resource.isDirectory()) {
                    remoteServerFile.setCollection(Boolean.TRUE);
                } else {
                    Date date = resource.getCreation();

                    remoteServerFile.setFileDate(AttachmentUtil.formatDate(date));
                    remoteServerFile.setCollection(Boolean.FALSE);
                    remoteServerFile.setFileSize(AttachmentUtil.convertToStringRepresentation(resource.getContentLength()));

                }
                remoteServerFiles.add(remoteServerFile);

            }
        }
        return remoteServerFiles;
    }

    /**
     * The uri is passed to the client unchanged, with no escaping here. Returns null if the client
     * or request fails; otherwise the caller owns the returned stream and must close it.
     */
    public InputStream getWebDavResource(String uri) {
        Sardine sardine = null;

        boolean authenticated = false;

        String userName = this.attachmentServer.getUserName();
        String password = this.attachmentServer.getPassword();

        InputStream inputStream = null;

        if ((userName != null) && (password != null)) {
            authenticated = true;
        }

        try {
            sardine = authenticated ? SardineFactory.begin(userName, password) : SardineFactory.begin();

            System.out.println("escaped uri " + uri);
            inputStream = sardine.get(uri);
        } catch (Exception e) {

            e.printStackTrace();
        }


        return inputStream;
    }


}
