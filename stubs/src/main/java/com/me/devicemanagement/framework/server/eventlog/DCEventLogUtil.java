// Stand-in for the host framework's event log: writes each event to the log.
package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.i18n.I18N;
import java.util.logging.Logger;

public class DCEventLogUtil {
    private static final DCEventLogUtil INSTANCE = new DCEventLogUtil();
    private static final Logger LOGGER = Logger.getLogger("DCEventLog");

    public static DCEventLogUtil getInstance() {
        return INSTANCE;
    }

    public void addEvent(int eventId, String user, Object props, String remarks, Object remarksArgs, boolean audit, Long customerId) {
        Object[] args = remarksArgs instanceof Object[] ? (Object[]) remarksArgs : new Object[]{remarksArgs};
        LOGGER.info("event " + eventId + " by " + user + (customerId == null ? "" : " customer " + customerId) + ": " + I18N.getMsg(remarks, args));
    }
}
