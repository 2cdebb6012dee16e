// Stand-in for the host framework's build-history provider: the text form of a detection time.
package com.me.devicemanagement.onpremise.server.service;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DCServerBuildHistoryProvider {
    public static String getDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
