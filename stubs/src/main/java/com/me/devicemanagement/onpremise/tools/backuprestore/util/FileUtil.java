// Stand-in for the host framework's file utilities: deletes a file or a folder with its contents.
package com.me.devicemanagement.onpremise.tools.backuprestore.util;

import java.io.File;

public class FileUtil {
    public static boolean deleteFileOrFolder(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrFolder(child);
            }
        }
        return file.delete();
    }
}
