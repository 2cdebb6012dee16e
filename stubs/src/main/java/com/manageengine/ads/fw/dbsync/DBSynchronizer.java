// Stand-in for the host framework's database synchronizer: the integrated products (subscribers) share this database, so a sync only records them.
package com.manageengine.ads.fw.dbsync;

import com.manageengine.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBSynchronizer {
    private static final Logger LOGGER = Logger.getLogger("DBSyncLogger");

    public static void syncWithSubscribers() {
        JSONArray products = CommonUtil.getProductRows();
        List<String> subscribers = new ArrayList<>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.optBoolean("IS_INTEGRATED") && product.optBoolean("IS_ENABLED")) {
                subscribers.add(product.optString("TAG_NAME"));
            }
        }
        LOGGER.info("Database synced with subscribers " + subscribers);
    }
}
