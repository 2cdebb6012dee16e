// Stand-in for the host framework's web-server utilities: web settings (conf/rmm-server.conf overlaid by conf/websettings.conf) and the maintenance page.
package com.me.devicemanagement.onpremise.start.util;

import com.me.devicemanagement.onpremise.start.StartupUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Logger;

public class WebServerUtil {
    public static final String MAINTENANCE_MODE_FILE = "maintenance_mode.html";
    private static final Logger LOGGER = Logger.getLogger("ServerTroubleshooterLogger");

    private static String conf(String name) {
        return System.getProperty("server.home") + File.separator + "conf" + File.separator + name;
    }

    public static Properties getWebServerSettings() {
        Properties settings = StartupUtil.getProperties(conf("rmm-server.conf"));
        settings.putAll(StartupUtil.getProperties(conf("websettings.conf")));
        return settings;
    }

    public static void storeProperWebServerSettings(Properties settings) {
        Properties stored = StartupUtil.getProperties(conf("websettings.conf"));
        stored.putAll(settings);
        StartupUtil.storeProperties(stored, conf("websettings.conf"));
    }

    /** 0 when every stored port setting is a valid port, else 1. */
    public static int refreshWebServerSettings() {
        Properties stored = StartupUtil.getProperties(conf("websettings.conf"));
        for (String key : stored.stringPropertyNames()) {
            if (key.endsWith(".port")) {
                try {
                    int port = Integer.parseInt(stored.getProperty(key).trim());
                    if (port < 1 || port > 65535) {
                        return 1;
                    }
                } catch (NumberFormatException e) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public static String getWebServerName() {
        return getWebServerSettings().getProperty("webserver.name", "jetty");
    }

    public static String getServerProtocol() {
        return "http";
    }

    public static String getMachineName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            return "localhost";
        }
    }

    public static int getAvailablePort() {
        return Integer.parseInt(getWebServerSettings().getProperty("http.port").trim());
    }

    public static String getProductUrl() {
        return getServerProtocol() + "://" + getMachineName() + ":" + getAvailablePort();
    }

    public static String getUploadLogsUrl() {
        return getProductUrl();
    }

    public static String getServerHomeCanonicalPath() throws IOException {
        return new File(System.getProperty("server.home")).getCanonicalPath();
    }

    /** The host's web server runs inside this process and starts after the services, so there is none to start here. */
    public static boolean startWebServer(String serverHome) {
        return false;
    }

    public static void generateHtmlRedirectionFile(String title, String heading, String unreachableMsg, String solution, String solutionDetails,
                                                   String solutionHeading, String contactSupportMsg) throws IOException {
        String html = "<html><head><title>" + title + "</title></head><body><h2>" + heading + "</h2><p>" + unreachableMsg + "</p><h3>"
                + solutionHeading + "</h3><p>" + solution + "</p><p>" + solutionDetails + "</p><p>" + contactSupportMsg + "</p></body></html>";
        Files.write(new File(getServerHomeCanonicalPath(), MAINTENANCE_MODE_FILE).toPath(), html.getBytes(StandardCharsets.UTF_8));
    }

    /** This server has no desktop to open a browser on; the page address is logged. */
    public static void openBrowserUsingDCWinutil(String url) {
        LOGGER.info("Start-up failure page: " + url);
    }
}
