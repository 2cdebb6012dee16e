// Stand-in for the host framework's web client factory: the form-file API, uploaded files of a multipart request written to temp files.
package com.me.devicemanagement.framework.webclient.factory;

import com.adventnet.iam.security.UploadedFileItem;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public class WebclientAPIFactoryProvider {
    private static final FormFileAPI FORM_FILE = new FormFileAPI();

    public static FormFileAPI getFormFileAPI() {
        return FORM_FILE;
    }

    public static class FormFileAPI {
        /** Field name to uploaded file; empty when the request carries no files. */
        public Map<String, UploadedFileItem> getAllUploadedFileItem(HttpServletRequest request) {
            Map<String, UploadedFileItem> items = new LinkedHashMap<>();
            String type = request.getContentType();
            if (type == null || !type.toLowerCase().startsWith("multipart/")) return items;
            try {
                for (Part part : request.getParts()) {
                    if (part.getSubmittedFileName() == null) continue;
                    String name = new File(part.getSubmittedFileName()).getName();
                    File file = Files.createTempFile("upload-", name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".tmp").toFile();
                    file.deleteOnExit();
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    items.put(part.getName(), new UploadedFileItem(part.getName(), file));
                }
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the uploaded files", e);
            }
            return items;
        }

        public File getUploadedFile(HttpServletRequest request, String fieldName) {
            UploadedFileItem item = getAllUploadedFileItem(request).get(fieldName);
            return item == null ? null : item.getUploadedFile();
        }
    }
}
