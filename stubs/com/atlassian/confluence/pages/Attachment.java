/* Stand-in for Confluence (the host, which no registry serves): an attachment, kept as a file in its page's folder. */
package com.atlassian.confluence.pages;

import java.io.File;

public class Attachment {

    private final File file;

    public Attachment(File file) {
        this.file = file;
    }

    public String getFileName() {
        return file.getName();
    }
}
