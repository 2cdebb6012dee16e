// Stand-in for the host framework's formatting helpers: dates and times of millisecond values.
package com.me.devicemanagement.framework.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    public static String getDate(long time) {
        return new SimpleDateFormat("MMM d, yyyy").format(new Date(time));
    }

    public static String getTime(Long time) {
        return time == null ? "--" : new SimpleDateFormat("MMM d, yyyy hh:mm a").format(new Date(time));
    }

    public static String getEventTime(Long time) {
        return getTime(time);
    }
}
