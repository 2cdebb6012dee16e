/*
 * Keeps an in-memory cache of remote office data in a single shared instance, which the static
 * initializer creates when the class loads, so loading the class already makes the REST calls.
 * `updateRODetailsInMemory` refreshes three structures in order: the monitoring probe list, the
 * remote office map and the per-customer Linux agent settings. `getProbeDetails` searches the
 * cached probe list. The getters hand out the live maps, so callers see every later refresh.
 */
package com.me.rmm.remoteoffice;

import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.server.api.v1.factory.RMMCommonService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;
import com.me.rmm.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMMRemoteOfficeHandler {
	
	private Logger logger = Logger.getLogger("RMMLogger");
	private static RMMRemoteOfficeHandler remoteOfficeHandler = null;
	/**
	 * Holds only the non-empty "PRIMARY" maps from the OpManager remote office list. It is emptied
	 * at the start of each probe refresh and replaced when a load succeeds.
	 */
	private List<Map> probeList = new ArrayList<>();
	/**
	 * Keyed by the "remoteOfficeID" string; each value is that office's whole map from the list
	 * response.
	 */
	private Map<String, Object> remoteOfficeDetails = new HashMap<>();
	/**
	 * Keyed by customer name. Each value holds "isLinuxSettingsConfigured", or is empty when the
	 * lookup threw.
	 */
	private Map<String, HashMap> agentSettings = new HashMap<>();

	/**
	 * The same map object is returned every time, so its contents change when
	 * `updateRODetailsToMap` clears and refills it.
	 */
	public Map<String, Object> getRemoteOfficeDetails() {
		return remoteOfficeDetails;
	}

	public Map<String, HashMap> getAgentSettings() {
		return agentSettings;
	}
	/**
	 * Field initializers run before the constructor body, so both product IDs are set before the
	 * constructor starts the first refresh.
	 */
	private Long dcProductId = AdsCommonUtilExtn.getParentProductId();
	Long opmProductID = AdsCommonUtilExtn.getProductIdByTagName("OpManager");

	static {
        getInstance();
    }

	private RMMRemoteOfficeHandler() {
		// Loading probe and remote office details into memory
		updateRODetailsInMemory();
	}

	/**
	 * The probe and remote office steps catch their own exceptions, so a failed probe load still
	 * lets the remote office map refresh. The agent settings of the customers are read last.
	 */
	public void updateRODetailsInMemory() {
		updateProbeDetailsInMemory();
		updateRODetailsToMap();
		updateAgentSettingDetails();
	}
	
	/**
	 * The customer list call is outside any try block, so an exception from it propagates to the
	 * caller of `updateRODetailsInMemory`.
	 */
	private void updateAgentSettingDetails() {
		RMMCommonService rmmCommonService = RMMCommonService.class.cast(RMMApiFactoryProvider.getRmmServiceImplClassInstance("COMMON_SERVICE_IMPL"));
		List customerList = rmmCommonService.rmmCustomerList();
		agentSettings.clear();
		customerList.stream().forEach((e) -> {
			HashMap dcCustomer = (HashMap)e;
			String dcCustomerName = String.valueOf(dcCustomer.get("dcCustomerName"));
			// Customers are keyed by name, so a later customer with the same name replaces the
			// earlier entry. A missing name is stored under "null".
			agentSettings.put(dcCustomerName,getAgentLinuxSettings(String.valueOf(dcCustomer.get("dcCustomerID"))));
		});
	}

	/**
     * Method to get Agent Linux setting details for the given customer Id.
     * @param dcCustomerId
     * @return HashMap
     */
	private HashMap getAgentLinuxSettings(String dcCustomerId) {
		HashMap returnMap = new HashMap();
		boolean isLinuxSettingsConfigured = false;
		try {
			RestAPI restAPI = new RestAPI();
			Long apiId = RestAPIUtil.getAPIId(dcProductId, "CUSTOMER_LINUX_SETTINGS");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			headers.put("X-Customer", dcCustomerId);
			Object response = restAPI.execute(dcProductId, apiId, null, headers);
			// If the check returns null, `equalsIgnoreCase` throws, the catch logs it, and the
			// customer gets an empty map.
			boolean isValidResponse = RmmApiErrorHandling.apiResponseCheck(dcProductId, response).equalsIgnoreCase("Success");
			if(isValidResponse) {
				isLinuxSettingsConfigured = ((JSONObject)response).optBoolean("isLinuxSettingsConfigured", false);
			}
			// When the response is not a success, the key is still stored with false. Only an
			// exception leaves the map without it.
			returnMap.put("isLinuxSettingsConfigured", isLinuxSettingsConfigured);
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception when getting Linux Setting for Customer with ID - {0}", dcCustomerId);
		}
		return returnMap;
	}

	public static RMMRemoteOfficeHandler getInstance() {
		if (remoteOfficeHandler == null) {
			remoteOfficeHandler = new RMMRemoteOfficeHandler();
		}
		return remoteOfficeHandler;
	}

	public void updateProbeDetailsInMemory() {
		try {
			// The list is cleared before the call, so any failure below leaves it empty rather
			// than stale.
			probeList.clear();
			RestAPI restAPI = new RestAPI();
			Object responseJSON = restAPI.execute(opmProductID, "LIST_ALL_REMOTE_OFFICES", 
					new Properties(), new Properties());
			String responseCheck = RmmApiErrorHandling.apiResponseCheck(opmProductID, responseJSON);
			if (responseCheck == null || responseCheck.equals("Failed")) {
				logger.log(Level.SEVERE, "Monitoring - list probe error - "+responseJSON);
				return;
			}
			if(responseJSON instanceof JSONArray) {
				List<Map> tempList = CommonUtil.jsonArrayToList((JSONArray)responseJSON);
				// Keeps only entries whose "PRIMARY" value is a non-empty map and unwraps it. For
				// example, `[{PRIMARY:{a:1}}, {PRIMARY:{}}, {}]` gives `[{a:1}]`. A response that
				// is not a JSONArray leaves the list empty.
				probeList = tempList.stream()
						.filter(probeResponseMap -> probeResponseMap.containsKey("PRIMARY")
						&& !((Map)probeResponseMap.get("PRIMARY")).isEmpty())
						.map(probeDetailsMap -> (Map)probeDetailsMap.get("PRIMARY")).collect(Collectors.toList());
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while updating probe details in memory", ex);
		}
	}
	public void updateRODetailsToMap() {
		try {
			RestAPI restAPI = new RestAPI();
			Long apiId = RestAPIUtil.getAPIId(dcProductId, "LIST_REMOTE_OFFICE");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			headers.put("X-Customer", "all");
			Object dcResponse = restAPI.execute(dcProductId, apiId, null, headers);
			boolean responseCheck = RmmApiErrorHandling.apiResponseCheck(dcProductId, dcResponse).equalsIgnoreCase("Success");
			// The map is cleared only after the call returns, so an exception from execute keeps
			// the previous contents. A non-success response leaves the map empty.
			remoteOfficeDetails.clear();
			if(responseCheck) {
				List roDetails = CommonUtil.jsonArrayToList((JSONArray)dcResponse);
				roDetails.stream().forEach(e->{
					HashMap ro = (HashMap)e;
					remoteOfficeDetails.put((String)ro.get("remoteOfficeID"),e);
				});
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Exception while updating RO details in memory - {0}",e.getLocalizedMessage());
		}
	}
	
	/**
	 * Method to get the probe details for the given remote office and customer.
	 *
	 * @param remoteOfficeName
	 * @param customerName
	 * @return Map
	 */
	public Map getProbeDetails(String remoteOfficeName, String customerName) {
		// Both arguments must be non-null once the list has entries. Matching ignores case, the
		// first match wins, and no match gives an empty map.
		Map probeDetails = new HashMap();
		if(!probeList.isEmpty()) {
			probeDetails = probeList.stream().filter(probeDetailsMap -> {
				String probeDisplayName = (String)probeDetailsMap.get("probeDisplayName");
				String opmCustomerName = (String)probeDetailsMap.get("customerName");
				return remoteOfficeName.equalsIgnoreCase(probeDisplayName) && customerName.equalsIgnoreCase(opmCustomerName);
			}).findFirst().orElse(new HashMap());
		} else {
			logger.log(Level.WARNING, "Probe list is empty");
		}
		return probeDetails;
	}
}
