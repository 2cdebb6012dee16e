// Stand-in for the parent product's (DC) computer service: a customer's managed computers, one page at a time.
package com.me.dc.som.api.v1.service;

import com.adventnet.ds.query.QueryConstructionException;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.msp.core.CustomerUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SoMComputerServiceImpl {

    /** The customer's managed computers, page pageNo (from 0): "computersInfo" (their fields as text) and "totalCount". */
    public Map<String, Object> getManagedComputersPost(HashMap<String, List<HashMap<String, String>>> filter, Long userID, Long loginID, Long customerID,
                                                       int pageNo, int size) throws DCAPIException, QueryConstructionException, SQLException {
        List<JSONObject> computers = CustomerUtil.getManagedDevices(customerID, "computer");
        List<HashMap<String, String>> page = new ArrayList<>();
        for (int i = pageNo * size; i < computers.size() && i < (pageNo + 1) * size; i++) {
            HashMap<String, String> computer = new HashMap<>();
            JSONObject device = computers.get(i);
            for (String key : device.keySet()) {
                computer.put(key, String.valueOf(device.get(key)));
            }
            page.add(computer);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("computersInfo", page);
        result.put("totalCount", computers.size());
        return result;
    }
}
