// Stand-in for the host framework's jump-to handler: product settings by priority and the reachability of a product URL.
package com.manageengine.ads.fw.util.jumpto;

import com.manageengine.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class JumpToHandler {

    public static JSONObject getProductSettingsWOPC() {
        return getProductSettingsWOC(null);
    }

    /** Each product's settings keyed by its PRIORITY_ID, leaving out the given product (if any). */
    public static JSONObject getProductSettingsWOC(Long excludedProductId) {
        JSONObject settings = new JSONObject();
        JSONArray products = CommonUtil.getProductRows();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (excludedProductId == null || excludedProductId != product.getLong("PRODUCT_ID")) {
                settings.put(String.valueOf(product.get("PRIORITY_ID")), product);
            }
        }
        return settings;
    }

    public static Boolean testConnection(String url, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.getResponseCode();
            connection.disconnect();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
