// Stand-in for the host framework's scheduled task interface: the host's scheduler calls executeTask.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {
    void executeTask(Properties props);
}
