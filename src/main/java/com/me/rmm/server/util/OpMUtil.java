/*
 * Wraps two OpManager REST calls made through RestAPI: finding a customer's ID by exact name, and
 * fetching a page of device details for a customer. Each converts the JSON response to Java
 * collections with CommonUtil. Failures are logged and reported through the return value instead
 * of being thrown.
 */
package com.me.rmm.server.util;

import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpMUtil {
	private static Logger logger = Logger.getLogger("RMMLogger");
	public static final String DEVICE_DETAILS_API = "DEVICE_DETAILS_API";

	/**
	 * Returns -2 both when no customer has exactly this name and when the call or conversion
	 * fails, so callers cannot tell the two apart. Only the first entry whose CustomerName equals
	 * the argument is used, and the comparison is case-sensitive.
	 */
	public static long getOpMCustomerIdFromName(String customerName) {

		RestAPI restAPI = new RestAPI();
		Long opmProductId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
		try {
			Object opmCustomerList = restAPI.execute(opmProductId, "LIST_CUSTOMERS", new Properties(), new Properties());
			ArrayList<HashMap<String, String>> CustomerReturnList = (ArrayList<HashMap<String, String>>) CommonUtil.jsonArrayToList((JSONArray) opmCustomerList);
			String opmCustomerIDStr = CustomerReturnList.stream().filter(map -> map.containsKey("CustomerName") && map.get("CustomerName").equals(customerName)).map(map -> map.get("CustomerID")).findFirst().orElse(null);
			if (opmCustomerIDStr == null) {
				return -2;
			}
			return Long.parseLong(opmCustomerIDStr);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting opmCustomerID", e);
			return -2;
		}
	}

	/**
	 * When totalDevices is true, the first call is used only to read "records". The same request
	 * is then sent again with rows set to that count, so one page holds every device. Returns null
	 * if either call fails.
	 */
	public static Map getOpMDeviceDetailsByPageNumber(long opmCustomerID, long productId, int opmPageNo, int size, boolean totalDevices) {

		RestAPI restAPI = new RestAPI();

		Properties params = new Properties();
		params.put("page", opmPageNo);
		params.put("rows", size);
		params.put("selCustomerID", opmCustomerID);
		params.put("regionID", -1);

		Map<Object, Object> opmResponseMap = null;

		try {
			Object opmResponseJSON = restAPI.execute(productId, DEVICE_DETAILS_API, params, new Properties());
			opmResponseMap = CommonUtil.jsonObjectToMap((JSONObject) opmResponseJSON);

			if (totalDevices) {
				// The response's records value is taken as the device total. For example, records
				// 250 with size 25 makes the second request ask for 250 rows with the same page
				// and customer.
				size = (int) opmResponseMap.get("records");
				params.replace("rows", size);
				opmResponseJSON = restAPI.execute(productId, DEVICE_DETAILS_API, params, new Properties());
				opmResponseMap = CommonUtil.jsonObjectToMap((JSONObject) opmResponseJSON);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting opm device details", e);
			opmResponseMap = null;
		}

		return opmResponseMap;
	}
}
