// Stand-in for the host framework's usage-tracking handler: runs each tracker and keeps the data (nothing is sent).
package com.me.devicemanagement.onpremise.server.metrack;

import com.me.tools.zcutil.ApplicationData;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class METrackerHandler {
    private static final Logger LOGGER = Logger.getLogger("METrackLog");

    /** trackers: tracker class name to form name; each MEDMTracker's properties go under its form. */
    public ApplicationData generateAppData(HashMap trackers, boolean onDemand) {
        ApplicationData data = new ApplicationData();
        for (Object entry : trackers.entrySet()) {
            Map.Entry<?, ?> tracker = (Map.Entry<?, ?>) entry;
            try {
                MEDMTracker impl = (MEDMTracker) Class.forName(String.valueOf(tracker.getKey())).getDeclaredConstructor().newInstance();
                data.addFormData(String.valueOf(tracker.getValue()), impl.getTrackerProperties());
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Tracker " + tracker.getKey() + " failed", e);
            }
        }
        return data;
    }
}
