// Stand-in for the host framework's start-up troubleshooter: properties files, message texts and copies of files into server.home/logs.
package com.me.devicemanagement.onpremise.start.servertroubleshooter.util;

import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.devicemanagement.onpremise.webclient.admin.RemoteDBAccessUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerTroubleshooterUtil {
    private static final ServerTroubleshooterUtil INSTANCE = new ServerTroubleshooterUtil();
    private static final Logger LOGGER = Logger.getLogger("ServerTroubleshooterLogger");

    public static ServerTroubleshooterUtil getInstance() {
        return INSTANCE;
    }

    public static Properties getProperties(String path) {
        return StartupUtil.getProperties(path);
    }

    public static Properties getDBPropertiesFromFile() {
        return RemoteDBAccessUtil.getDBProps();
    }

    public String getValue(String text, Object[] args) {
        return MessageFormat.format(text, args);
    }

    /** Copies the *.log files of the folder into server.home/logs. */
    public static void copyDebuggerLogs(String folder) {
        File[] logs = new File(folder).listFiles((dir, name) -> name.endsWith(".log"));
        if (logs != null) {
            for (File log : logs) {
                copyFilesToLog(log.getPath(), log.getName());
            }
        }
    }

    public static void copyFilesToLog(String source, String name) {
        File logs = new File(System.getProperty("server.home"), "logs");
        logs.mkdirs();
        try {
            Files.copy(new File(source).toPath(), new File(logs, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Cannot copy " + source + " to the logs", e);
        }
    }
}
