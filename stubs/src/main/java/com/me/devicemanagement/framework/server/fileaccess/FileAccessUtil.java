// Stand-in for the host framework's file access: reads and writes java Properties files.
package com.me.devicemanagement.framework.server.fileaccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class FileAccessUtil {
    public static Properties readProperties(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return props;
    }

    /** Writes the properties; with append, merged into the file's current ones. */
    public static void storeProperties(Properties props, String path, Boolean append) throws IOException {
        Properties all = Boolean.TRUE.equals(append) && new File(path).exists() ? readProperties(path) : new Properties();
        all.putAll(props);
        try (OutputStream out = new FileOutputStream(path)) {
            all.store(out, null);
        }
    }
}
