/*
 * Collects dashboard figures for one customer from OpManager and the DC product through RestAPI
 * calls, finding each product by its tag name. Four of the five methods catch any Exception, log
 * it and return empty or partial results instead of throwing. getDeviceByCategory combines the
 * others: it starts from the DC category counts, sets Computer from the managed computer count,
 * then adds the OpManager category counts from getOpMDeviceDetails.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.persistence.DataAccessException;
import com.me.dc.msp.core.CustomerUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.server.util.OpMUtil;
import com.me.rmm.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RMMDashboardService {
    private static Logger logger = Logger.getLogger("RMMLogger");

    /**
     * Both CustomerID and selCustomerID carry the same ID. A null product ID or a reply that is
     * not a JSON object gives an empty map, and so does any non-numeric count, since one failed
     * Long.parseLong aborts the whole conversion.
     */
    public HashMap<String, Long> getOpMActiveAlarmCount(Long opmCustomerID) {
        try {
            Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
            if (productId == null) {
                logger.log(Level.SEVERE, "ProductID is null for tagname - "+"OpManager");
            } else {
                RestAPI restAPI = new RestAPI();
                Properties params = new Properties();
                params.put("CustomerID", opmCustomerID);
                params.put("selCustomerID", opmCustomerID);
                Object responseJSON = restAPI.execute(productId, "OPM_ACTIVE_ALARM_COUNT_BY_SEVERITY", params, new Properties());
                if (responseJSON instanceof JSONObject) {
                    Map<Object, Object> alarmCountMap = CommonUtil.jsonObjectToMap((JSONObject) responseJSON);
                    return (HashMap<String, Long>) alarmCountMap.entrySet().stream()
                            .collect(Collectors.toMap(a->a.getKey().toString(), b->Long.parseLong(b.getValue().toString())));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting monitoring active alarm count by severity", e);
        }
        return new HashMap<>();
    }

    public HashMap<String, Long> getMDMDeviceCountByCategory(Long customerID) {
        try {
            Long productId = AdsCommonUtilExtn.getProductIdByTagName("DC");
            if (productId == null) {
                logger.log(Level.SEVERE, "ProductID is null for tagname - DC");
            } else {
                RestAPI restAPI = new RestAPI();
                Properties param = new Properties();
                Properties header = new Properties();
                // The customer ID is sent only in the X-Customer and customer_id headers; a null
                // customerID fails on toString and yields an empty map.
                header.put("X-Customer",customerID.toString());
                header.put("customer_id",customerID.toString());
                param.put("customer_id",customerID.toString());
                Object responseJSON = restAPI.execute(productId, "DEVICE_COUNT_BY_CATEGORY", new Properties(), header);
                if (responseJSON instanceof JSONObject) {
                    Map<Object, Object> map = CommonUtil.jsonObjectToMap((JSONObject) responseJSON);
                    // Keys are capitalized, so mobile becomes Mobile, and a computer key from the
                    // reply would become Computer and be overwritten by the managed count in
                    // getDeviceByCategory.
                    return (HashMap<String, Long>) map.entrySet().stream()
                            .collect(Collectors.toMap(a->StringUtils.capitalize(a.getKey().toString()), b->Long.parseLong(b.getValue().toString())));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting DC device count by category", e);
        }
        return new HashMap<>();
    }

    /**
     * Counts OpManager devices by category and by statusStr, returned under the keys deviceType
     * and statusStr.
     */
    public HashMap<String,HashMap<String,Long>> getOpMDeviceDetails(Long customerID) {
        Long opmProductId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
        HashMap<String,HashMap<String,Long>> returnMap=new HashMap<>();
        HashMap<String,Long> categoryCountMap= new HashMap<>();
        HashMap<String,Long> statusCountMap= new HashMap<>();
        String customerName = null;
        try {
            customerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
            Long opmCustomerID = OpMUtil.getOpMCustomerIdFromName(customerName);
            Map opmResponseMap = OpMUtil.getOpMDeviceDetailsByPageNumber(opmCustomerID,opmProductId,1,1,true);
            ArrayList opmDeviceList = (ArrayList) opmResponseMap.get("rows");
            // The loop reads as many rows as records reports, so rows must hold at least that
            // many; only DataAccessException is caught here, and an index or cast error reaches
            // the caller.
            int totalOpMCount = (Integer) opmResponseMap.get("records");

            for(int i=0; i<totalOpMCount;i++)
            {
                String category = (String)((HashMap) opmDeviceList.get(i)).get("category");
                String status = (String)((HashMap) opmDeviceList.get(i)).get("statusStr");
                // The first time a key is seen it stores 1, and later sightings add 1: statuses
                // Clear, Down, Clear give Clear=2 and Down=1.
                BiFunction<Object,Long,Long> incrementCount  = (key,value)-> {
                    if(value == null) {
                        return 1L;
                    } else {
                        return value.longValue()+1L;
                    }
                };
                statusCountMap.compute(status,incrementCount);
                categoryCountMap.compute(category,incrementCount);
            }
        }  catch (DataAccessException e) {
            logger.log(Level.SEVERE,"Error in getting opm device details", e);
        }
        returnMap.put("deviceType",categoryCountMap);
        returnMap.put("statusStr",statusCountMap);
        return returnMap;
    }
    
    public Map getDeviceByCategory(Long customerID) {
    	HashMap<String,Long> returnMap=new HashMap<>();
        try {
            returnMap = getMDMDeviceCountByCategory(customerID);
            CustomerUtil customerUtil = new CustomerUtil();
            // If getManagedComputerCount throws, returnMap keeps the DC category counts without a
            // Computer entry.
            Long totalDcCount = Long.valueOf(customerUtil.getManagedComputerCount(customerID));
            returnMap.put("Computer", totalDcCount);
        } catch (Exception e) {
        	logger.log(Level.SEVERE,"Error in getting dc device details", e);
        }
        
        try {
			// Any failure in getOpMDeviceDetails is caught below, leaving the DC counts as they
			// are.
			HashMap<String,HashMap<String,Long>> responseMap = getOpMDeviceDetails(customerID);
			HashMap<String,Long> opmDeviceTypeCounts = responseMap.get("deviceType");
			for(String deviceType: opmDeviceTypeCounts.keySet()) {
				Long opmDeviceTypeCount = opmDeviceTypeCounts.get(deviceType);
				// Each OpManager count is added to an existing key or stored as new: Computer=10
				// plus OpManager Computer=2 and Server=4 gives Computer=12 and Server=4. Keys must
				// match exactly, since OpManager categories are not capitalized.
				BiFunction<Object,Long,Long> addOpmCount  = (key,value)-> {
	                if(value == null) {
	                    return opmDeviceTypeCount;
	                } else {
	                    return value.longValue() + opmDeviceTypeCount.longValue();
	                }
	            };
	            returnMap.compute(deviceType,addOpmCount);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Error in getting opm device details", e);
		}
        return returnMap;
    }

    /**
     * A JSON object reply is treated as an error and only logged; the list comes only from a JSON
     * array reply.
     */
    public List<Map> getOpMProbeLastContactTime(Long opmCustomerID) {
        try {
            Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
            if (productId == null) {
                logger.log(Level.SEVERE, "ProductID is null for tagname - "+"OpManager");
            }else {
                RestAPI restAPI = new RestAPI();
                Properties params = new Properties();
                params.put("CustomerID", opmCustomerID);
                params.put("selCustomerID", opmCustomerID);
                Object responseJSON = restAPI.execute(productId, "LIST_REMOTE_OFFICE", params, new Properties());
                if (responseJSON instanceof JSONObject) {
                    Boolean result = RmmApiErrorHandling.apiResponseCheck(productId, responseJSON).equals("Failed");
                    if (result) {
                        logger.log(Level.SEVERE, "Monitoring - list probe error - " + responseJSON);
                    }
                }else if(responseJSON instanceof JSONArray) {
                    List<Map> list = CommonUtil.jsonArrayToList((JSONArray) responseJSON);
                    // Entries without a non-empty PRIMARY map are dropped; each remaining PRIMARY
                    // becomes a map with lastContact, natName, roName and serverStatus.
                    return list.stream().map(e->e)
                            .filter(e->e.containsKey("PRIMARY") && ((Map)e.get("PRIMARY")).isEmpty() == false)
                            .map(e->(Map)e.get("PRIMARY"))
                            .map(e->{
                                Map map = new HashMap();
                                // A missing lastContactTimeInMillis defaults to 0, and 0 gives an
                                // empty lastContact string instead of a formatted time.
                                Long lastContactTimeInMillis = Long.parseLong(Optional.ofNullable(e.get("lastContactTimeInMillis")).orElse("0").toString());
                                String dateString = (lastContactTimeInMillis != 0) ? Utils.getTime(lastContactTimeInMillis) : "";
                                String probeComputerName = String.valueOf(e.get("natName"));
                                // String.valueOf turns a missing natName into the text null, which
                                // is shown as --; a stored name reading null in any letter case is
                                // shown the same way.
                                if(probeComputerName.equalsIgnoreCase("null")) {
                                	probeComputerName = "--";
                                }
                                map.put("lastContact",dateString);
                                map.put("natName", probeComputerName);
                                map.put("roName", e.get("probeDisplayName"));
                                map.put("serverStatus", e.get("serverStatus"));
                                return map;
                            }).collect(Collectors.toList());
                }
            }
        }   catch (Exception e) {
            logger.log(Level.SEVERE,"Error in getting monitoring last contact time", e);
        }
        // Reached for a null product ID, an object reply, an unexpected reply type or any caught
        // error.
        return new ArrayList<>();
    }
}
