/*
 * Validates one local file as an upload and keeps it in an upload list that RemoteAttachmentStorer
 * later reads. initUploadFiles must run first, wrapping the file under its own name.
 * validateAttachments then checks that name against forbidden characters and against the upload
 * list, collecting HTML-escaped i18n error strings in a set and dropping the file from the list
 * when it fails. The errors and the filename-to-comment map persist across calls on the same
 * instance.
 */
package com.lormerix.attachit.confluence.util;

import com.atlassian.confluence.util.AttachFileHelper;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.xwork.FileUploadUtils;
import com.opensymphony.util.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteAttachFileHelper {


    private File file;
    private String contentType;

    /**
     * Logs under Confluence's AttachFileHelper logger name rather than this class's.
     */
    private static final Logger log = LoggerFactory.getLogger(AttachFileHelper.class);

    /**
     * A set, so an error produced more than once, as when the loop repeats for one name, is kept
     * once.
     */
    private Set<String> errors = new HashSet<String>();
    private List<FileUploadUtils.UploadedFile> uploadedFiles = new ArrayList<FileUploadUtils.UploadedFile>();
    private Map<String, String> filenameToCommentMap = new HashMap<String, String>();  
    /**
     * How many passes validateAttachments makes; every pass uses the same file name.
     */
    private int maxAttachments;

     /**
      * Any one of these characters makes a name invalid, e.g. "a+b.txt" fails while "report.pdf"
      * passes.
      */
     private static final char[] INVALID_FILENAME_CHARACTERS = {'&', '+', '?', '|', '='};


    public RemoteAttachFileHelper(File file, int maxAttachments, String contentType) {
        this.maxAttachments = maxAttachments;
        this.file = file;
        this.contentType = contentType;
    }


    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Getter.
     *
     * @return the uploaded files
     */
    public List<FileUploadUtils.UploadedFile> getUploadedFiles() {
        return uploadedFiles;
    }


    public void initUploadFiles() throws FileUploadUtils.FileUploadException {

        // A null file throws before anything is added, leaving the upload list empty.
        if(file==null){
            FileUploadUtils.FileUploadException fileUploadException =  new FileUploadUtils.FileUploadException();
            fileUploadException.addError("Error uploading: no file");
            throw  fileUploadException;
        }
        // The file's own name becomes the upload name, which verifyFile later matches exactly.
        FileUploadUtils.UploadedFile  uploadedFile = new FileUploadUtils.UploadedFile(file,file.getName(),contentType);
        getUploadedFiles().add(uploadedFile);
    }


    /**
     * Validates the uploaded file. A validation error occurs if the file name
     * did not validate or does not match an uploaded file.
     */
    public void validateAttachments() {
        for (int i = 0; i < maxAttachments; i++) {
            String fileName = file.getName();
             String comment =  "";  // todo:- get comments
            Collection<String> fileValidationErrors = verifyFile(fileName);

            for (String error : fileValidationErrors)
            {
                // Each error triggers a removal; after the first one nothing with that name is
                // left, so repeats do nothing.
                errors.add(error);
                // This file did not validate - remove it from the upload list.
                removeUploadedFile(fileName);
            }

            // Check comment validity
            if (TextUtils.stringSet(comment) && (comment.length() > 255))
            {
                errors.add(makeEscapedFileNameError(fileName, "attachment.comment.too.long"));
                // This file did not validate - remove it from the upload list.
                removeUploadedFile(fileName);
            }
            else{
                filenameToCommentMap.put(fileName, comment);
            }
        }
    }

    public String getCommentForFilename(String filename)
    {
        return filenameToCommentMap.get(filename);
    }

    public Collection<String> getErrors()
    {
        // each error string is already properly HTML-encoded (using makeEscapedFileNameError method)
        return this.errors;
    }



    /**
     * A null or empty name yields no errors at all; otherwise both checks run independently, so a
     * bad name that is also absent from the list gives two errors.
     */
    private Collection<String> verifyFile(String fileName)
    {
        log.debug("Entering verifyFile() fileName=" + fileName);

        List<String> fileErrors = new ArrayList<String>();
        if (TextUtils.stringSet(fileName))
         {

            if (!isValidFileName(fileName))
                 fileErrors.add(makeEscapedFileNameError(fileName, "fileName.invalid"));

            // Verify that fileName is the name one of the uploaded files.
             boolean fileNameMatches = false;
            // If initUploadFiles was not called the list is empty and the name can never match.
            for (FileUploadUtils.UploadedFile uploadedFile : getUploadedFiles())
            {
                log.debug("fileName={}, uploadedFile.getFileName()={}", fileName, uploadedFile.getFileName());
                if (fileName.equals(uploadedFile.getFileName()))
                {
                    fileNameMatches = true;
                    break;
                }
            }

            if (!fileNameMatches)
                fileErrors.add(makeEscapedFileNameError(fileName, "fileName.does.not.match.uploaded.file"));

        }
        return fileErrors;
    }

    private String makeEscapedFileNameError(String fileName, String messageKey)
    {
        // The HTML-escaped file name fills the message's first argument.
        String[] argsArray =  { GeneralUtil.htmlEncode(fileName) };
        return GeneralUtil.getI18n().getText(messageKey, argsArray);
    }

    public static boolean isValidFileName(String fileName)
    {
        // Null, empty and whitespace-only names are rejected before the character check.
        if (StringUtils.isBlank(fileName))
            return false;

        return StringUtils.containsNone(fileName, INVALID_FILENAME_CHARACTERS);
    }

    private void removeUploadedFile(String filename)
    {
        for (Iterator<FileUploadUtils.UploadedFile> it = getUploadedFiles().iterator(); it.hasNext(); )
        {
            FileUploadUtils.UploadedFile uploadedFile = it.next();
            // noNull turns a null name into an empty string so equals cannot throw; every entry
            // with that name is removed through the iterator, which lets the list shrink while it
            // is walked.
            if ((TextUtils.noNull(filename)).equals(uploadedFile.getFileName()))
            {
                it.remove();
            }
        }
    }

}
