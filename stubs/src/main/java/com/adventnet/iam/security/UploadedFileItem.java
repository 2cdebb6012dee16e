// Stand-in for the host framework's uploaded file: the form field name and the file written for it.
package com.adventnet.iam.security;

import java.io.File;

public class UploadedFileItem {
    private final String fieldName;
    private final File uploadedFile;

    public UploadedFileItem(String fieldName, File uploadedFile) {
        this.fieldName = fieldName;
        this.uploadedFile = uploadedFile;
    }

    public String getFieldName() { return fieldName; }
    public File getUploadedFile() { return uploadedFile; }
}
