// Stand-in for the parent product's (DC) SyMUtil: the server's default time zone.
package com.adventnet.sym.server.util;

import java.util.TimeZone;

public class SyMUtil {
    public static String getDefaultTimeZoneID() {
        return TimeZone.getDefault().getID();
    }
}
