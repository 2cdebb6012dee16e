// Stand-in for the host framework's on-premise utilities: the installation folder (server.home).
package com.me.devicemanagement.onpremise.server.util;

public class SyMUtil {
    public static String getInstallationDir() {
        return System.getProperty("server.home");
    }
}
