// Stand-in for the host framework's shut-down action: stopping the integrated products (separate programs) is only recorded here.
package com.manageengine.ads.startup.actions;

import com.manageengine.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

import org.json.JSONArray;

public class SingleShutDown {
    private static final Logger LOGGER = Logger.getLogger("StopLog");

    public static void stopIntegratedProducts(String requestedBy) {
        JSONArray products = CommonUtil.getProductRows();
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).optBoolean("IS_INTEGRATED")) {
                LOGGER.info("Stop of " + products.getJSONObject(i).optString("TAG_NAME") + " requested by " + requestedBy);
            }
        }
    }
}
