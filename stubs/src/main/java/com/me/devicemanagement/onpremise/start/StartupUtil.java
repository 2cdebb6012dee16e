// Stand-in for the host framework's start-up utilities: reads and writes a properties file.
package com.me.devicemanagement.onpremise.start;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

public class StartupUtil {

    public static Properties getProperties(String path) {
        Properties props = new Properties();
        if (new File(path).exists()) {
            try (Reader reader = new FileReader(path)) {
                props.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + path, e);
            }
        }
        return props;
    }

    public static void storeProperties(Properties props, String path) {
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        try (Writer writer = new FileWriter(path)) {
            props.store(writer, null);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + path, e);
        }
    }
}
