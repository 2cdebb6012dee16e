// Stand-in for the host framework's uploaded-file access: the path of an uploaded file, kept under server.home/uploads/<fileID>/.
package com.me.ems.framework.common.api.utils;

import java.io.File;

public class FileAccess {
    public String getFilePath(Long fileID, Long customerID, String module) {
        File[] files = new File(System.getProperty("server.home"), "uploads" + File.separator + fileID).listFiles(File::isFile);
        return files == null || files.length == 0 ? null : files[0].getAbsolutePath();
    }
}
