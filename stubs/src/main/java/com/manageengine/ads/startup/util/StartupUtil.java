// Stand-in for the host framework's start-up utilities: runs the command it is given and waits for it.
package com.manageengine.ads.startup.util;

import java.util.logging.Logger;

public class StartupUtil {
    private static final Logger LOGGER = Logger.getLogger("StartLog");

    public static int executeCommand(String[] command) throws Exception {
        int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
        LOGGER.info("Command " + String.join(" ", command) + " exited with " + exitCode);
        return exitCode;
    }
}
