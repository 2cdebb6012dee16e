// Stand-in for the host framework's global task handler: keeps the listeners; the host's scheduler runs them.
package com.me.devicemanagement.framework.server.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GlobalTaskHandler {
    private static final GlobalTaskHandler INSTANCE = new GlobalTaskHandler();
    private final List<GlobalTask> tasks = new CopyOnWriteArrayList<>();

    public static GlobalTaskHandler getInstance() {
        return INSTANCE;
    }

    public void addGlobalTaskListener(GlobalTask task) {
        tasks.add(task);
    }

    public void executeGlobalTasks() {
        for (GlobalTask task : tasks) {
            try {
                task.executeTask();
            } catch (RuntimeException e) {
                Logger.getLogger("GlobalTaskHandler").log(Level.WARNING, "Global task failed: " + task, e);
            }
        }
    }
}
