// Stand-in for the parent product's (DC) customer utilities: managed computer and mobile device counts per customer, from the parent product's device list.
package com.me.dc.msp.core;

import com.me.dc.common.api.utils.DCAPIException;
import com.me.devicemanagement.onpremise.start.peers.DCPeer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        return DCPeer.managedDevices(customerId, kind);
    }
}
