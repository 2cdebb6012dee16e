// Stand-in for the host framework's apps pane: the enabled integrated products for the top pane, then the Admin tab.
package com.manageengine.ads.fw.appspane;

import com.manageengine.ads.fw.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppsPaneProvider {

    public JSONArray getTopPaneProducts(HttpServletRequest request) {
        JSONArray products = CommonUtil.getProductRows(), pane = new JSONArray();
        long lastPriority = 0;
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            lastPriority = Math.max(lastPriority, product.optLong("PRIORITY_ID"));
            if (product.optBoolean("IS_ENABLED")) {
                pane.put(product.put("IS_PRIMARY_PRODUCT", product.optBoolean("IS_PRIMARY")).put("IS_VISIBLE", true));
            }
        }
        return pane.put(new JSONObject().put("PRODUCT_NAME", "Admin").put("DISPLAY_NAME", "Admin").put("TAG_NAME", "Admin")
                .put("ICON_DISPLAY_NAME", "Admin").put("IS_CUSTOM_APP", true).put("IS_ENABLED", true).put("IS_INTEGRATED", true)
                .put("IS_VISIBLE", true).put("PRIORITY_ID", lastPriority + 1));
    }
}
