/*
 * Command-line entry point that writes new HTTP and HTTPS ports into the web server settings,
 * refreshes them and exits with a status code. The arguments are the server home, the HTTP port
 * and the HTTPS port, in that order.
 */
package com.me.rmm.util;

import com.me.devicemanagement.onpremise.start.util.WebServerUtil;

import java.util.Properties;

public class RMMInstallUtil {
    public static void main(String args[]) {
        String serverHome = args[0];
        // Set before changePort, so any code reading server.home during the update sees this path.
        System.setProperty("server.home", serverHome);
        changePort(args);
    }
    private static void changePort(String[] args)
    {
        try
        {
            // Exit codes: the value from refreshWebServerSettings on success, 4 when a port is not
            // an integer, and 1 for any other failure, such as a missing port argument.
            String value = args[1];
            int httpPort = Integer.parseInt(value);
            value = args[2];
            int httpsPort = Integer.parseInt(value);
            Properties portProps = new Properties();
            portProps.setProperty("opm.http.port", String.valueOf(httpPort));
            portProps.setProperty("opm.https.port", String.valueOf(httpsPort));
            WebServerUtil.storeProperWebServerSettings(portProps);
            System.exit(WebServerUtil.refreshWebServerSettings());
        }
        catch (NumberFormatException e)
        {
            System.exit(4);
        }
        catch (Exception e)
        {
            System.exit(1);
        }
    }
}
