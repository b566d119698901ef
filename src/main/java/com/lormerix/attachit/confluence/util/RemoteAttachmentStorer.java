/*
 * Stores each file still in a RemoteAttachFileHelper's upload list as an attachment of a content
 * object and records the stored file names. Both managers must be set through the setters before
 * attachFiles, which uses them directly.
 */
package com.lormerix.attachit.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.UploadedResource;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.FileUploadManager;
import com.atlassian.xwork.FileUploadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the helper's uploaded files as attachments of a content object.
 */
public class RemoteAttachmentStorer {

    private FileUploadManager fileUploadManager;
    private AttachmentManager attachmentManager;
    /**
     * Grows across attachFiles calls and is never cleared.
     */
    private List<String> filenamesSuccessfullyAttached = new ArrayList<String>();
    private RemoteAttachFileHelper attachFileHelper;

    public RemoteAttachmentStorer(RemoteAttachFileHelper attachFileHelper) {

        this.attachFileHelper = attachFileHelper;
    }


    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void setFileUploadManager(FileUploadManager fileUploadManager) {
        this.fileUploadManager = fileUploadManager;
    }


    public List<Attachment> attachFiles(ContentEntityObject contentEntityObject) {
        List<Attachment> attachmentsAdded = new ArrayList<Attachment>();

        for (FileUploadUtils.UploadedFile uploadedFile : attachFileHelper.getUploadedFiles()) {
            String uploadedFilename = uploadedFile.getFileName();
            UploadedResource uploadedResource = new UploadedResource(uploadedFile);

            // The resource is stored first, then the attachment is read back by the uploaded name,
            // so the recorded name comes from the stored attachment.
            fileUploadManager.storeResource(uploadedResource, contentEntityObject);

            Attachment attachment = attachmentManager.getAttachment(contentEntityObject, uploadedFilename);
            attachmentsAdded.add(attachment);
            filenamesSuccessfullyAttached.add(attachment.getFileName());
        }
        return attachmentsAdded;
    }


    public List<String> getFilenamesSuccessfullyAttached() {
        return filenamesSuccessfullyAttached;
    }

}
