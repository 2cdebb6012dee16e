/*
 * Queries Windows services through the sc command-line tool and parses its text output.
 * executeCommand runs a command and returns its non-empty stdout lines. getInstallationPath and
 * getServiceStatus parse those lines. getProductProperty uses the installation path of the
 * RmmCentral service to find and read rmm-product.conf.
 */
package com.me.rmm.server.util;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.rmm.util.RMMConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceUtil {

    private static Logger logger = Logger.getLogger("DCServiceLogger");

    /**
     * Returns the canonical path of the folder holding the service's wrapper.exe, or an empty
     * string if that folder does not exist or anything fails. For example, a line BINARY_PATH_NAME
     * : "C:\App\bin\wrapper.exe" -s conf keeps the text after the first colon. Cutting at
     * wrapper.exe then gives "C:\App\bin\, and dropping the quotes gives C:\App\bin\.
     */
    public static String getInstallationPath(String serviceName) {

        try {
            String command = String.format("sc qc %s", serviceName);

            List<String> outputLines = executeCommand(command);
            String serviceCommand = "";

            for (String line : outputLines) {
                if (line.contains("BINARY_PATH_NAME")) {
                    serviceCommand = line.substring(line.indexOf(':') + 1).trim();
                    break;
                }
            }

            String fileName = serviceCommand.split("wrapper.exe")[0];

            File binaryFile = new File(fileName.replace("\"", "").trim());

            if (binaryFile.exists()) {
                return binaryFile.getCanonicalPath();
            } else {
                return "";
            }

        } catch (Exception e) {
            logger.log(Level.INFO,"Error while getting service details",e);
           
        }
        return "";
    }

    /**
     * Only stdout is read, line by line until end of stream. The finally block closes stderr
     * unread and destroys the process whether or not reading succeeded. Exceptions from starting
     * the process propagate to the caller.
     */
    private static List<String> executeCommand(String command) throws Exception {
        List<String> dataList = null;
        Process process = Runtime.getRuntime().exec(command);
        String line = null;
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            dataList = new ArrayList<String>();
            while ((line = in.readLine()) != null) {
                if (!line.equals("")) {
                    dataList.add(line);
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }
            process.getErrorStream().close();
            process.getOutputStream().close();
            process.destroy();
        }
        return dataList;
    }

    public static RMMConstants.serviceStatus getServiceStatus(String serviceName) throws Exception {
        String  commandTemplate = "sc query %s";
        String command = String.format(commandTemplate, serviceName);
        
        List<String> response = executeCommand(command);

        for (String line : response) {
            if (line.contains("STATE")) {

                // A line such as STATE : 4 RUNNING yields 4, the first word after the first colon.
                // Codes 1 to 4 map to the named states. Any other code, or no STATE line, gives
                // OTHERS, and a non-numeric code throws.
                String state = line.split(":")[1].trim().split("\\s+")[0];
                switch (Integer.parseInt(state)) {
                    case 1:
                        return RMMConstants.serviceStatus.STOPPED;
                    case 2:
                        return RMMConstants.serviceStatus.START_PENDING;
                    case 3:
                        return RMMConstants.serviceStatus.STOP_PENDING;
                    case 4:
                        return RMMConstants.serviceStatus.RUNNING;
                    default:
                        return RMMConstants.serviceStatus.OTHERS;
                }
            }
        }
        return RMMConstants.serviceStatus.OTHERS;

    }

   
    /**
     * Returns an empty string when the key is absent and null when the file cannot be read. The
     * file is looked up in a conf folder beside the folder from getInstallationPath, for example
     * C:\App\bin\..\conf\rmm-product.conf.
     */
    public static String getProductProperty(String key) {
        String value = null;
        try {
            String fname = ServiceUtil.getInstallationPath("RmmCentral") + File.separator + ".." + File.separator + "conf" + File.separator + "rmm-product.conf";
            logger.log(Level.FINE, "***********getProductProperty***********fname: " + fname);
            Properties props = FileAccessUtil.readProperties(fname);
            value = props.getProperty(key);
            if (value == null) {
                value = "";
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Caught exception while getting product property: " + key, ex);
        }
        return value;
    }

    
}
