// Stand-in for the host framework's notification handler: records a notification from an integrated product and acknowledges it.
package com.manageengine.ads.fw.common.notifications;

import java.util.logging.Logger;

import org.json.JSONObject;

public class NotificationHandler {
    private static final Logger LOGGER = Logger.getLogger("NotificationLogger");

    public static JSONObject executeAction(JSONObject params) {
        LOGGER.info("Notification received: " + params);
        return new JSONObject().put("NOTIFICATION_NAME", params.opt("NOTIFICATION_NAME")).put("status", "received");
    }
}
