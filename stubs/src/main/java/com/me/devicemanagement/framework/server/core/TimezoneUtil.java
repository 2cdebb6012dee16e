// Stand-in for the host framework's time zone helper: the JDK's time zone of an id.
package com.me.devicemanagement.framework.server.core;

import com.me.devicemanagement.framework.server.model.DCTimezone;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.TimeZone;

public class TimezoneUtil {
    public static DCTimezone getTimeZone(String timeZoneId) {
        TimeZone tz = TimeZone.getTimeZone(timeZoneId);
        return new DCTimezone(tz.getID(), SyMUtil.getFormattedTimeZone(tz.getID()), tz.getRawOffset());
    }
}
