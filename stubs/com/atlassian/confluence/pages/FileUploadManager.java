/* Stand-in for Confluence (the host, which no registry serves): stores an uploaded resource as a real copy of its bytes among the page's attachments. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.UploadedResource;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.FileUtils;

public class FileUploadManager {

    private final AttachmentManager attachmentManager;

    public FileUploadManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void storeResource(UploadedResource resource, ContentEntityObject content) {
        File file = resource.getUploadedFile().getFile();
        try {
            FileUtils.copyFile(file, new File(attachmentManager.getFolder(content), resource.getUploadedFile().getFileName()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
