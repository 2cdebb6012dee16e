// Stand-in for the parent product's (DC) customer utilities: managed computer and mobile device counts per customer, from the parent product's device list.
package com.me.dc.msp.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.dc.common.api.utils.DCAPIException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerUtil {

    public Map<Long, Integer> getManagedComputerCount() throws DCAPIException {
        return countByCustomer("computer");
    }

    public Map<Long, Integer> getManagedDeviceCount() throws DCAPIException {
        return countByCustomer("mobile");
    }

    public int getManagedComputerCount(Long customerId) throws DCAPIException {
        return getManagedDevices(customerId, "computer").size();
    }

    private static Map<Long, Integer> countByCustomer(String kind) throws DCAPIException {
        Map<Long, Integer> counts = new HashMap<>();
        for (JSONObject device : getManagedDevices(null, kind)) {
            counts.merge(device.getLong("customerID"), 1, Integer::sum);
        }
        return counts;
    }

    /** The managed devices ("computer" or "mobile") of a customer (all customers for null), as the parent product lists them. */
    public static List<JSONObject> getManagedDevices(Long customerId, String kind) throws DCAPIException {
        try {
            Row parent = Persistence.getInstance().get("ADSProductDetails",
                    new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), CommonUtil.getParentProductId(), 0)).getFirstRow("ADSProductDetails");
            URL url = new URL(parent.getString("PROTOCOL") + "://" + parent.getString("HOST") + ":" + parent.get("PORT") + "/peer/devices"
                    + (customerId == null ? "" : "?customerID=" + customerId));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            JSONArray devices;
            try (InputStream in = connection.getInputStream()) {
                devices = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            List<JSONObject> managed = new ArrayList<>();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                if (kind.equals(device.optString("kind")) && device.optBoolean("managed", true)) {
                    managed.add(device);
                }
            }
            return managed;
        } catch (Exception e) {
            throw new DCAPIException("Cannot read the managed devices: " + e);
        }
    }
}
