package com.me.rmm.ads;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a reply of an integrated product: "Success" for a JSON reply without an error, "Failed" for an error reply
 * ({errorCode, errorMsg}), a text reply or a timeout, null when there was no reply at all.
 */
public class RmmApiErrorHandling {
    private static Logger logger = Logger.getLogger("RMMLogger");

    public static String apiResponseCheck(Long productId, Object response) {
        if (response == null) {
            logger.log(Level.WARNING, "No reply from product {0}", productId);
            return null;
        }
        if (response instanceof JSONArray || (response instanceof JSONObject && !((JSONObject) response).has("errorCode"))) {
            return "Success";
        }
        logger.log(Level.WARNING, "Product {0} answered with an error: {1}", new Object[]{productId, response});
        return "Failed";
    }
}
