// Stand-in for the parent product's (DC) SyMUtil: installation folder (server.home) and the server's default time zone.
package com.adventnet.sym.server.util;

import java.util.TimeZone;

public class SyMUtil {
    public static String getInstallationDir() {
        return com.me.devicemanagement.framework.server.util.SyMUtil.getInstallationDir();
    }

    public static String getDefaultTimeZoneID() {
        return TimeZone.getDefault().getID();
    }
}
