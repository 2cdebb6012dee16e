// Stand-in for the host framework's meta-data paths: the client data folder under server.home.
package com.me.devicemanagement.framework.server.util;

import java.io.File;

public class DCMetaDataUtil {
    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    public String getClientDataDir() {
        return SyMUtil.getInstallationDir() + File.separator + "client-data";
    }
}
