// Stand-in for the host framework's nginx helper: writes the given settings to server.home/conf/nginx-standalone.conf.
package com.me.devicemanagement.onpremise.start.util;

import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.File;
import java.util.Properties;

public class NginxServerUtils {
    public static void generateNginxStandaloneConf(Properties settings) {
        StartupUtil.storeProperties(settings, System.getProperty("server.home") + File.separator + "conf" + File.separator + "nginx-standalone.conf");
    }
}
