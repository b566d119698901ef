/* Stand-in for Confluence (the host, which no registry serves): the attachments of each page are the files in a folder of the page's own. */
package com.atlassian.confluence.pages;

import com.atlassian.confluence.core.ContentEntityObject;

import java.io.File;

public class AttachmentManager {

    private final File folder;

    public AttachmentManager(File folder) {
        this.folder = folder;
    }

    public File getFolder(ContentEntityObject content) {
        return new File(folder, String.valueOf(content.getId()));
    }

    public Attachment getAttachment(ContentEntityObject content, String fileName) {
        File file = new File(getFolder(content), fileName);
        return file.isFile() ? new Attachment(file) : null;
    }
}
