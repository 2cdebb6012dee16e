/*
 * Reports per-customer managed endpoint counts to RMM through a REST API registered under the DC
 * product tag. Each entry point turns a customer-ID-to-count map into a list of name and count
 * entries via castCustomerIDToName, looks up the API id and headers, fills a Properties request
 * and sends it with RestAPI.execute. The update variant sends one count list with a status change,
 * and the set variant sends computer and device counts together. Both log failures and do not
 * rethrow them.
 */
package com.me.rmm.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.dc.msp.core.CustomerUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMListenerUtil {
	public static Logger logger = Logger.getLogger( "RMMLogger" );
	
	/**
	 * Status 61 is sent as managedStatus 1 and 62 as 0. Any other value leaves managedStatus out
	 * of the request, so 63 sends only counts, tag and endpointType. A null managedStatus throws
	 * on unboxing at the comparison. Like a failed customer read or API call, that is only logged,
	 * so nothing is sent and the caller sees no error.
	 */
	public static void updateCountToRMM(Integer managedStatus, Map deviceCountByCustID, Long endpointType) {
		try {
			logger.log(Level.INFO, "In RMMListenerUtil::updateCountToRMM method");
			List<Map<Object, Long>> deviceCountList = castCustomerIDToName(deviceCountByCustID);
			Long productId = CommonUtil.getProductIdByTagName("DC");
			Long apiId = RestAPIUtil.getAPIId(productId, "UPDATE_MANAGED_ENDPOINTS_COUNT");
			Properties reqParams = new Properties();
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
			if(managedStatus == 61) {
				reqParams.put("managedStatus", 1);
			}else if(managedStatus == 62) {
				reqParams.put("managedStatus", 0);
			}
			reqParams.put("countDetails", deviceCountList);
			reqParams.put("productTag", "DC");
			reqParams.put("endpointType", endpointType);
			RestAPI restAPI = new RestAPI();
			restAPI.execute(productId, apiId, reqParams, headerProps, true, false);
		}catch(Exception ex) {
			logger.log(Level.SEVERE,"Exception in updating the count to rmm",ex);
		}
	}
	
	/**
	 * Builds one entry per CustomerInfo row, not per map key. Customers missing from the map, or
	 * mapped to null, get 0, and map keys with no customer row are dropped. For example, customers
	 * 1 (A) and 2 (B) with the map {1:5} give [{customerName:A, endpointsCount:5},
	 * {customerName:B, endpointsCount:0}]. A read failure is thrown, so no counts are sent.
	 */
	public static List castCustomerIDToName(Map deviceCountByCustID) throws DataAccessException {
		List list = new ArrayList();
		SelectQuery selectQuery = new SelectQueryImpl (new Table("CustomerInfo"));
        selectQuery.addSelectColumn(new Column("CustomerInfo","CUSTOMER_ID"));
        selectQuery.addSelectColumn(new Column("CustomerInfo","CUSTOMER_NAME"));
        try {
            DataObject dataObject=SyMUtil.getPersistence().get(selectQuery);
            if (dataObject!=null && !dataObject.isEmpty())
            {
                Iterator rows= dataObject.getRows("CustomerInfo");
                while(rows.hasNext())
                {
                    Row row =(Row) rows.next();
					final Object custName = row.get("CUSTOMER_NAME");
					final Object custId = row.get("CUSTOMER_ID");
					// The anonymous HashMap subclass reads custName and custId from the loop,
					// which is why both are final, and each row gets its own map.
					list.add(new HashMap() {{
							put("customerName", custName);
							// The initial 0 is overwritten in both branches below. A key that is
							// present with a null value also yields 0.
							Object endpointsCount = 0;
							if (!deviceCountByCustID.containsKey(custId) || deviceCountByCustID.get(custId) == null) {
								endpointsCount = 0;
							}else {
								endpointsCount = deviceCountByCustID.get(custId);
							}
							put("endpointsCount", endpointsCount);
					}});
                }
            }
        }catch(DataAccessException e) {
            logger.log(Level.SEVERE, "Error in getting customer name for customer ids", e);
            throw e;
        }
		
		return list;
	}
	
	/**
	 * Sends the full counts rather than a change: two lists, for computers and devices, each built
	 * over every customer row, with isCustomerDeleted passed through as given. If either customer
	 * read fails, no request is made and the error is only logged.
	 */
	public static void updateCountToRMM(Boolean isCustomerDeleted) {
		try {
			logger.log(Level.INFO, "In RMMListenerUtil::updateCountToRMM method");
			CustomerUtil customerUtil = new CustomerUtil();
			List managedComputerCounts = castCustomerIDToName(customerUtil.getManagedComputerCount()); 
			List managedDeviceCounts = castCustomerIDToName(customerUtil.getManagedDeviceCount());
			Long productId = CommonUtil.getProductIdByTagName("DC");
			Long apiId = RestAPIUtil.getAPIId(productId, "SET_MANAGED_ENDPOINTS_COUNT");
			Properties reqParams = new Properties();
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
			reqParams.put("managedComputerCount", managedComputerCounts);
			reqParams.put("managedDeviceCount", managedDeviceCounts);
			reqParams.put("productTag", "DC");
			reqParams.put("isCustomerDeleted", isCustomerDeleted);
			RestAPI restAPI = new RestAPI();
			restAPI.execute(productId, apiId, reqParams, headerProps, true, false);
		}catch(Exception ex) {
			logger.log(Level.SEVERE,"Exception in updating the endpoint count in rmm",ex);
		}
	}

	/**
	 * Used when counts change without a customer being deleted, so isCustomerDeleted is sent as
	 * false.
	 */
	public static void updateCountToRMM(){
		updateCountToRMM(false);
	}
}
