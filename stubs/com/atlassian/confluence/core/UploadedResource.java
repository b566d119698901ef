/* Stand-in for Confluence (the host, which no registry serves): an uploaded file on its way to becoming an attachment. */
package com.atlassian.confluence.core;

import com.atlassian.xwork.FileUploadUtils;

public class UploadedResource {

    private final FileUploadUtils.UploadedFile uploadedFile;

    public UploadedResource(FileUploadUtils.UploadedFile uploadedFile) {
        this.uploadedFile = uploadedFile;
    }

    public FileUploadUtils.UploadedFile getUploadedFile() {
        return uploadedFile;
    }
}
