// Stand-in for the host framework's registry access: a product's installed folder by GUID, from server.home/conf/product-locations.properties.
package com.manageengine.ads.startup.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class RegistryUtil {

    public static String getInstalledLocation(String guid) {
        File file = new File(System.getProperty("server.home"), "conf" + File.separator + "product-locations.properties");
        if (guid == null || !file.exists()) {
            return null;
        }
        Properties locations = new Properties();
        try (Reader reader = new FileReader(file)) {
            locations.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        return locations.getProperty(guid);
    }
}
