// Stand-in for the host framework's logging set-up: the root logger also writes to server.home/logs/serverout*.txt.
package com.me.devicemanagement.onpremise.start.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class DCLogUtil {
    public static void initLogger() {
        File logs = new File(System.getProperty("server.home"), "logs");
        logs.mkdirs();
        try {
            FileHandler handler = new FileHandler(new File(logs, "serverout%g.txt").getPath(), 5000000, 5, true);
            handler.setFormatter(new SimpleFormatter());
            Logger.getLogger("").addHandler(handler);
        } catch (IOException e) {
            Logger.getLogger("").log(Level.WARNING, "Cannot open the log file in " + logs, e);
        }
    }
}
