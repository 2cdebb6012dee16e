/*
 * Supplies the dashboard graphs with chart labels, plotted entries and raw counts for each graph
 * name. Four names get localized titles and axis labels, and all other names defer to the parent
 * producer. getGraphColumnsWithValues turns count maps into coloured GraphEntry lists with
 * click-through links and then drops entries below one, while getGraphValues returns the count
 * maps themselves. Counts come from the inventory database, the dashboard service and REST calls
 * to the parent product, and several graphs depend on a numeric customerID in the parameter map.
 */
package com.me.rmm.util.chart;

import com.adventnet.i18n.I18N;
import com.adventnet.sym.server.inventory.InvDBUtil;
import com.adventnet.sym.webclient.graphs.data.PatchGraphDataProducerImpl;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.graphs.GraphEntry;
import com.me.devicemanagement.framework.webclient.graphs.data.GraphDataProducer;
import com.me.devicemanagement.framework.webclient.graphs.util.GraphUtil;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.server.api.v1.service.RMMDashboardService;
import com.me.rmm.server.util.OpMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * <code>RMMChartDataProducerImpl</code> class specifies the methods to configure the graphs of ADS
 */
public class RMMChartDataProducerImpl extends GraphDataProducer {
	private static Logger logger = Logger.getLogger("RMMLogger");
	private RMMDashboardService dashboardService = new RMMDashboardService();
	/**
	 * Read once when the instance is constructed, then reused for every patch-summary REST call
	 * made by this instance.
	 */
	private Long dcProductCode = AdsCommonUtilExtn.getParentProductId();

	/**
	 * Returns the properties of the graph specified using graph name
	 */
	@Override
	public HashMap<String, String> getChartProps(String graphName, HashMap parameterMap) throws Exception {
		HashMap<String, String> chartProps = new HashMap<String, String>();
		// The arrow cases never fall through, so each name fills only its own labels.
		switch (graphName) {
			case "rmm_computer_by_os" -> {
				chartProps.put("title", I18N.getMsg("rmm.home.dashboard.card.dc_system_by_os", new Object[0]));
				chartProps.put("xaxislabel", I18N.getMsg("dc.common.OPERATING_SYSTEM", new Object[0]));
				chartProps.put("yaxislabel", I18N.getMsg("dc.common.NO._OF_COMPUTERS", new Object[0]));

			}
			case "opm_network_by_severity" -> {
				chartProps.put("title", I18N.getMsg("rmm.home.dashboard.card.opm_network_by_severity", new Object[0]));
				chartProps.put("xaxislabel", I18N.getMsg("rmm.home.dashboard.severity", new Object[0]));
				chartProps.put("yaxislabel", I18N.getMsg("rmm.home.dashboard.no_of_devices", new Object[0]));
			}
			case "opm_active_alarm" -> {
				chartProps.put("title", I18N.getMsg("rmm.home.dashboard.card.opm_active_alarm", new Object[0]));
				chartProps.put("xaxislabel", I18N.getMsg("rmm.home.dashboard.severity", new Object[0]));
				chartProps.put("yaxislabel", I18N.getMsg("rmm.home.dashboard.no_of_alarms", new Object[0]));
			}
			case "rmm_device_by_type" -> {
				chartProps.put("title", I18N.getMsg("rmm.home.dashboard.card.rmm_device_type", new Object[0]));
				chartProps.put("xaxislabel", I18N.getMsg("rmm.home.dashboard.device_type", new Object[0]));
				chartProps.put("yaxislabel", I18N.getMsg("rmm.home.dashboard.no_of_devices", new Object[0]));
			}
			default -> chartProps = super.getChartProps(graphName, parameterMap);
		}
		return chartProps;
	}

	/**
	 * Returns the data of the graph specified using graph name
	 */
	@Override
	public LinkedList<GraphEntry> getGraphColumnsWithValues(String graphName, HashMap parameterMap) throws Exception {
		// Both ids come from the current login context. Only the computer-by-OS branch uses them
		// here.
		Long custId = CustomerInfoUtil.getInstance().getCustomerId();
		Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		LinkedList<GraphEntry> graphEntries = new LinkedList<GraphEntry>();
		HashMap<String, Long> map = new HashMap<String, Long>();
		switch (graphName) {
			// The palette index advances only past positive counts. Zero-count entries still get a
			// colour but are removed later by filterGraphEntries, so the visible slices take
			// consecutive palette colours.
			case "rmm_computer_by_os" -> {
				HashMap<String, Long> graphData = getComputerByOs(graphName, parameterMap, techId, custId);
				GraphUtil util = GraphUtil.getInstance();
				int index = 0;
				if (graphData != null) {
					for (Map.Entry<String, Long> e : graphData.entrySet()) {
						String key = e.getKey();
						// Going through int means a count above the int range throws
						// NumberFormatException.
						int value = Integer.valueOf(graphData.get(key).toString());

						GraphEntry gEntry = new GraphEntry();
						gEntry.setName(key);
						gEntry.setLabel(key);
						gEntry.setValue(Long.valueOf(String.valueOf(value)));
						gEntry.setColor(util.getColorFromColorMap(index));
						// The OS name is appended to the report link exactly as received.
						gEntry.setActionLink("function::/webclient#/uems/reports/inventory/reports/1110?osName="+key+"::{}");
						graphEntries.add(gEntry);
						if (Long.valueOf(String.valueOf(value)) > 0) {
							index++;
						}
					}
				}
			}
			// The data comes from the parent producer, and only the click-through link is
			// replaced.
			case "rmm_patch_status_summary" -> {
				graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
				for (GraphEntry g : graphEntries) {
					g.setActionLink("function::/webclient#/uems/reports/patch/reports/vulnerable-patch::{}");
				}
			}
			case "rmm_system_health_summary" -> {
				graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
				for (GraphEntry g : graphEntries) {
					g.setActionLink("function::/webclient#/uems/reports/patch/reports/system-health-report::{}");
				}
			}
			case "opm_network_by_severity" -> {
				// The customerID must be present, non-empty and all digits. Otherwise no entries
				// are added and the graph stays empty.
				if (parameterMap.containsKey("customerID") && (parameterMap.get("customerID") != null) && !parameterMap.get("customerID").toString().isEmpty() && (StringUtils.isNumeric(parameterMap.get("customerID").toString()))) {
					Long customerID = Long.valueOf((String) parameterMap.get("customerID"));
					// Only the "statusStr" part of the device details is plotted, as counts keyed
					// by status name.
					map = dashboardService.getOpMDeviceDetails(customerID).get("statusStr");
					setGraphEntries(map, graphEntries, "function::/apiclient/ember/index.jsp#/Inventory/List/Monitoring/Devices::{}");
				}
			}
			case "opm_active_alarm" -> {
				if (parameterMap.containsKey("customerID") && (parameterMap.get("customerID") != null) && !parameterMap.get("customerID").toString().isEmpty() && (StringUtils.isNumeric(parameterMap.get("customerID").toString()))) {
					Long customerID = Long.valueOf((String) parameterMap.get("customerID"));
					// Alarm counts are looked up by the OpM customer id, which is resolved from
					// this customer's name.
					String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
					Long opmCustomerID = OpMUtil.getOpMCustomerIdFromName(customerName);
					map = dashboardService.getOpMActiveAlarmCount(opmCustomerID);
					setGraphEntries(map, graphEntries, "function::/apiclient/ember/index.jsp#/Alarms/Alarm/Active::{}");
				}
			}
			case "rmm_device_by_type" -> {
				if (parameterMap.containsKey("customerID") && (parameterMap.get("customerID") != null) && !parameterMap.get("customerID").toString().isEmpty() && (StringUtils.isNumeric(parameterMap.get("customerID").toString()))) {
					Long customerID = Long.valueOf((String) parameterMap.get("customerID"));
					HashMap<String, Long> devices = (HashMap) dashboardService.getDeviceByCategory(customerID);
					setGraphEntries(devices, graphEntries, "function::/mdmClient.do?actionToCall=inventory#/mdmp/inventory/devicesList::{}");
				}
			}
			default -> graphEntries = super.getGraphColumnsWithValues(graphName, parameterMap);
		}
		// The filter runs for every branch, including the parent producer's results.
		filterGraphEntries(graphEntries);
		return graphEntries;
	}

	private void filterGraphEntries(LinkedList<GraphEntry> graphEntries) {
		// Drops zero and negative counts, so a graph whose counts are all zero ends up with no
		// entries.
		graphEntries.removeIf((t) -> t.getValue() < 1);
	}

	/**
	 * Returns the raw name-to-count map for a graph. Unknown names, or a missing or non-numeric
	 * customerID, give an empty map. The computer-by-OS and MDM branches can return null instead.
	 * The patch summary uses the session customer and ignores any customerID parameter.
	 */
	public HashMap<String, Long> getGraphValues(String graphName, HashMap parameterMap) throws Exception {
		Long custId = CustomerInfoUtil.getInstance().getCustomerId();
		Long techId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();

		switch (graphName) {
			case "rmm_computer_by_os":
				return getComputerByOs(graphName, parameterMap, techId, custId);
			case "rmm_patch_status_summary":
				return patch_status_summary(custId);
			case "rmm_system_health_summary":
				// The parent patch producer knows this graph under the name
				// "system_health_summary".
				return new PatchGraphDataProducerImpl().getGraphValues("system_health_summary", parameterMap);
			case "rmm_mob_last_contact_time":
			// Both names produce the same bucketed last-contact counts.
			case "mdmLastSeenBreakdownCount":
				return mdmLastContactTime(parameterMap);
			case "opm_network_by_severity":
				if (parameterMap.containsKey("customerID") && (parameterMap.get("customerID") != null) && !parameterMap.get("customerID").toString().isEmpty() && (StringUtils.isNumeric(parameterMap.get("customerID").toString()))) {
					Long customerID = Long.valueOf((String) parameterMap.get("customerID"));
					return dashboardService.getOpMDeviceDetails(customerID).get("statusStr");
				}
				break;
			case "opm_active_alarm":
				if (parameterMap.containsKey("customerID") && (parameterMap.get("customerID") != null) && !parameterMap.get("customerID").toString().isEmpty() && (StringUtils.isNumeric(parameterMap.get("customerID").toString()))) {
					Long customerID = Long.valueOf((String) parameterMap.get("customerID"));
					String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
					Long opmCustomerID = OpMUtil.getOpMCustomerIdFromName(customerName);
					return dashboardService.getOpMActiveAlarmCount(opmCustomerID);
				}
				break;
			case "rmm_device_by_type":
				if (parameterMap.containsKey("customerID") && (parameterMap.get("customerID") != null) && !parameterMap.get("customerID").toString().isEmpty() && (StringUtils.isNumeric(parameterMap.get("customerID").toString()))) {
					Long customerID = Long.valueOf((String) parameterMap.get("customerID"));
					HashMap<String, Long> devices = (HashMap) dashboardService.getDeviceByCategory(customerID);
					// Returns a new HashMap holding the same entries as the service's map, so
					// callers can change the result without touching that map.
					return new HashMap<String, Long>() {{
						putAll(devices);
					}};
				}
				break;
		}
		return new HashMap<String, Long>();
	}

	/**
	 * Calls the parent product's PATCH_SUMMARY API for one customer, identified by the X-Customer
	 * header. A response that does not check out as "Success", or any exception (which is logged),
	 * gives an empty map. Otherwise the map holds only installed_patches and missing_patches.
	 */
	private HashMap<String, Long> patch_status_summary(Long custId) {
		HashMap<String, Long> data = new HashMap<String, Long>();
		RestAPI restAPI = new RestAPI();
		try {
			long apiId = RestAPIUtil.getAPIId(dcProductCode, "PATCH_SUMMARY");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			headers.put("X-Customer", custId.toString());
			Object response = restAPI.execute(dcProductCode, apiId, null, headers);
			boolean isValidResp = RmmApiErrorHandling.apiResponseCheck(dcProductCode, response).equalsIgnoreCase("Success") ? true : false;
			if (!isValidResp) {
				return data;
			}
			JSONObject patchSummary = (JSONObject) response;
			data.put("installed_patches", patchSummary.getLong("installed"));
			data.put("missing_patches", patchSummary.getLong("missing"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while fetching patch status for customer - {0}. Exception - {1}", new Object[]{custId, e.getLocalizedMessage()});
		}
		return data;
	}

	/**
	 * Builds the same entries with no click-through link.
	 */
	private void setGraphEntries(HashMap<String, Long> graphData, LinkedList<GraphEntry> graphEntries) {
		setGraphEntries(graphData, graphEntries, null);
	}

	/**
	 * Fixed colours for the severity and status names override the palette colour. The palette
	 * index still advances for those keys when their count is positive. For example, with
	 * Critical=2 then X=0 then Y=5, Critical gets EC1E1E and moves the index to 1, then X and Y
	 * both get palette colour 1. The key order follows the map's own iteration order.
	 */
	private void setGraphEntries(HashMap<String, Long> graphData, LinkedList<GraphEntry> graphEntries, String staticActionLink) {
		GraphUtil util = GraphUtil.getInstance();
		int index = 0;
		ArrayList<String> keylist = new ArrayList<>(graphData.keySet());
		for (int a = 0; a < keylist.size(); a++) {
			String key = keylist.get(a);
			int value = Integer.valueOf(graphData.get(key).toString());
			GraphEntry gEntry = new GraphEntry();
			gEntry.setName(key);
			gEntry.setLabel(key);
			gEntry.setValue(Long.valueOf(String.valueOf(value)));
			String colourcode = util.getColorFromColorMap(index);
			// Colour codes are six hex digits without a leading '#', the same form assumed for
			// getColorFromColorMap.
			switch (key) {
				case "Critical":
					colourcode = "EC1E1E";
					break;
				case "Trouble":
					colourcode = "F3951C";
					break;
				case "Attention":
					colourcode = "F6F167";
					break;
				case "Service Down":
					colourcode = "B289B2";
					break;
				case "Clear":
					colourcode = "48B14B";
					break;
				case "UnManaged":
					colourcode = "808080";
					break;
			}
			gEntry.setColor(colourcode);
			// A null or empty link leaves the entry's default action link in place.
			if (staticActionLink != null && !staticActionLink.isEmpty()) {
				gEntry.setActionLink(staticActionLink);
			}
			graphEntries.add(gEntry);
			if (Long.valueOf(String.valueOf(value)) > 0) {
				index++;
			}
		}
	}

	/**
	 * The branch id comes from "branch", falling back to "branchOffice". "all" in domain, branch
	 * or group means no filter. A branch or group that is non-numeric throws
	 * NumberFormatException. With a group set, the group-aware query is used, and its exceptions
	 * are not caught here. Without a group, a failure is logged and null is returned, and any
	 * other graph name also gets null.
	 */
	private HashMap<String, Long> getComputerByOs(String graphName, HashMap parameterMap, Long technicianID, Long customerID) {
		String branch = (String) parameterMap.get("branch");
		if (branch == null) {
			branch = (String) parameterMap.get("branchOffice");
		}
		String domain = (String) parameterMap.get("domain");
		String group = (String) parameterMap.get("group");
		Long branchID = null;
		Long customGroupID = null;
		if ("all".equals(domain)) {
			domain = null;
		}
		if ("all".equals(branch)) {
			branch = null;
		}
		if ("all".equals(group)) {
			group = null;
		}
		if (branch != null) {
			branchID = new Long(branch);
		}
		if (group != null) {
			customGroupID = new Long(group);
		}
		if (graphName.equalsIgnoreCase("rmm_computer_by_os")) {
			if (customGroupID == null) {
				try {
					return InvDBUtil.getComputerByOSCount(domain, branchID, customerID, technicianID);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Error in getting computer_by_os graph");
					return null;
				}
			} else {
				return InvDBUtil.getComputerCountByOSGraph(branchID, domain, customGroupID, customerID, technicianID);
			}
		}
		return null;
	}
	
	/**
	 * A missing customerID or "all" falls back to the session customer. All five buckets are
	 * preset to zero in display order, so every bucket is present even when the API response does
	 * not check out. Any exception, including a non-string last_contact_time, is logged and gives
	 * null.
	 */
	private LinkedHashMap mdmLastContactTime(HashMap parameterMap){
		Long customerID;
		if(parameterMap.get("customerID") == null || parameterMap.get("customerID").equals("all")){
			customerID = CustomerInfoUtil.getInstance().getCustomerId().longValue();
		}else{
			customerID = Long.parseLong(parameterMap.get("customerID").toString());
		}
		String[] graphColumns = {"inactive0to3","inactive4to7","inactive8to15","inactive16to30","inactiveAbove30"};
		LinkedHashMap lastContactHashMap = new LinkedHashMap();
		for(String column : graphColumns){
			lastContactHashMap.put(column, 0L);
		}
		try{
			RestAPI restAPI = new RestAPI();
			Long parentProductCode = AdsCommonUtilExtn.getParentProductId();
			Long apiId = RestAPIUtil.getAPIId(parentProductCode,"GET_MDM_DEVICES");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			headers.put("X-Customer", customerID.toString());
			Object response = restAPI.execute(parentProductCode, apiId, null, headers);
			boolean responseCheck = RmmApiErrorHandling.apiResponseCheck(parentProductCode, response).equalsIgnoreCase("Success") ? true : false;
			if (responseCheck) {
				JSONObject resp = (JSONObject) response;
				List mdmDevices = resp.getJSONArray("devices").toList();
				// skip devices flagged as removed
				mdmDevices.removeIf(e -> "true".equalsIgnoreCase(String.valueOf(((Map) e).get("is_removed"))));
				long currTime = SyMUtil.getCurrentTime();
				// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
				long oneDay = 86_400_000L;
				mdmDevices.stream().forEach(e -> {
					Long lastContactTime = Long.parseLong((String) ((HashMap) e).get("last_contact_time"));
					// Each test's lower bound is inclusive. A device last seen exactly 3 days ago
					// counts in inactive0to3, and one seen 5 days ago fails the 3-day test but
					// passes the 7-day test, so it lands in inactive4to7.
					if(lastContactTime>=(currTime-(3*oneDay))){
						lastContactHashMap.put("inactive0to3",(long)lastContactHashMap.get("inactive0to3")+1L);
					}else if(lastContactTime>=(currTime-(7*oneDay))){
						lastContactHashMap.put("inactive4to7",(long)lastContactHashMap.get("inactive4to7")+1L);
					}else if(lastContactTime>=(currTime-(15*oneDay))){
						lastContactHashMap.put("inactive8to15",(long)lastContactHashMap.get("inactive8to15")+1L);
					}else if(lastContactTime>=(currTime-(30*oneDay))){
						lastContactHashMap.put("inactive16to30",(long)lastContactHashMap.get("inactive16to30")+1L);
					}else{
						lastContactHashMap.put("inactiveAbove30",(long)lastContactHashMap.get("inactiveAbove30")+1L);
					}
				});
			}
		}catch(Exception e){
			logger.log(Level.SEVERE, "Unable to fetch Last Contact Time Details from MDM Devices API", e);
			return null;
		}
		return lastContactHashMap;
	}
}
