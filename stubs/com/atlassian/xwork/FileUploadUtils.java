/* Stand-in for Confluence (the host, which no registry serves): an uploaded file, and the error of an upload that failed. */
package com.atlassian.xwork;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUploadUtils {

    public static class FileUploadException extends Exception {

        private final List<String> errors = new ArrayList<>();

        public void addError(String error) {
            errors.add(error);
        }

        @Override
        public String getMessage() {
            return String.join("; ", errors);
        }
    }

    public static class UploadedFile {

        private final File file;
        private final String fileName;

        public UploadedFile(File file, String fileName, String contentType) {
            this.file = file;
            this.fileName = fileName;
        }

        public File getFile() {
            return file;
        }

        public String getFileName() {
            return fileName;
        }
    }
}
