/*
 * Caches tracking details fetched over REST and derives per-customer counts and startup
 * bookkeeping from them. updateDCMETrackDetails must run before getProductWiseRemoteOfficeCount,
 * which reads the cached map and intersects each customer's remote offices with those that
 * getProductWiseRemoteOffice loads from the database for one product. The static helpers keep
 * timestamps in the RMM startup properties file, creating the file when it is absent.
 * isHostNameSame checks ADSProductDetails rows against the local host name.
 */
package com.me.rmm.server.metracker;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.util.RMMConstants;
import com.me.rmm.util.RMMUtil;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MERMMTrackerUtil {
	private static Logger logger = Logger.getLogger("METrackLog");
	
	/**
	 * Lazily created shared instance returned by getInstance; the cached details live on it.
	 */
	private static MERMMTrackerUtil mermmTrackerUtil = null;
	/**
	 * Whole JSON response of GET_METRACK_DETAILS as a map; null until updateDCMETrackDetails has
	 * run.
	 */
	private Map dcMETrackDetails;
	
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static MERMMTrackerUtil getInstance(){
		if(mermmTrackerUtil == null) {
			mermmTrackerUtil = new MERMMTrackerUtil();
		}
		return mermmTrackerUtil;
	}
	
	public void setDcMETrackDetails(Map dcMETrackDetails_) {
		dcMETrackDetails = dcMETrackDetails_;
	}
	public Map getDcMETrackDetails() {
		return dcMETrackDetails;
	}

	/**
	 * Returns the customer specific remote office count for the given product.
	 * @return customerId vs number of remote offices mapped to the product
	 */
	public Map getProductWiseRemoteOfficeCount(long productId)
	{
		Map<Long, Integer> customerWiseROCount = new HashMap<Long, Integer>();
		// Read outside the try, so the details must already be cached by updateDCMETrackDetails or
		// this call fails before any counting.
		Map<Long, List<Integer>> customerWiseROMap = (Map) getDcMETrackDetails().get("remoteOfficeCountMap"); // customerId vs list of remote office ids
		Map<Long, List<Integer>> remoteOfficeProductMapping = this.getProductWiseRemoteOffice();  //productId vs list of remote office ids
		HashSet<Integer> remoteOfficeProductMappingSet = null;
		if(remoteOfficeProductMapping != null ){
			// A product with no mapping rows gives an empty set, so every customer is counted as
			// 0.
			remoteOfficeProductMappingSet = new HashSet(remoteOfficeProductMapping.getOrDefault(productId, new ArrayList<>()));
		}
		try
		{
			for(Map.Entry<Long, List<Integer>> entry : customerWiseROMap.entrySet())
			{
				String customerIDStr = String.valueOf(entry.getKey());
				long customerID = Long.parseLong(customerIDStr);
				// The office list is looked up with the string form of the key, while the count is
				// stored under the parsed long.
				List<Integer> roList = customerWiseROMap.get(customerIDStr);
				HashSet<Integer> roSet = new HashSet(roList);
				roSet.retainAll(remoteOfficeProductMappingSet);
				customerWiseROCount.put(customerID,roSet.size());
			}
		}
		catch(Exception ex){
			logger.log(Level.SEVERE,"Exception when getting ProductWiseRemoteOfficeCount",ex);
		}
		return customerWiseROCount;
	}
	
	
	/**
	 * Builds productId to list of remote office ids from every mapping row, narrowing ids to int;
	 * duplicate rows add the same id twice.
	 */
	public Map getProductWiseRemoteOffice(){
		Map remoteOfficeProductMapping = new HashMap(); 
		DataSet dataSet = null;
		Connection connection = null;
		// The caller's filter flag is saved and restored in finally; setting it to true lets the
		// query span all customers.
		String skipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		try{
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("RmmRemoteOfficeProductMapping"));
			Column productIDCol = Column.getColumn("RmmRemoteOfficeProductMapping", "PRODUCT_ID");
			Column remoteOfficeIDCol = Column.getColumn("RmmRemoteOfficeProductMapping", "REMOTE_OFFICE_ID");
			selectQuery.addSelectColumn(remoteOfficeIDCol);
			selectQuery.addSelectColumn(productIDCol);
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while(dataSet.next()) {
				Long productId = (Long) dataSet.getValue("PRODUCT_ID");
				int value = ((Long)dataSet.getValue("REMOTE_OFFICE_ID")).intValue();
				// A fresh list is used only for a product's first row; later rows append to the
				// list already stored.
				ArrayList remoteOfficeList = new ArrayList();
				if(!remoteOfficeProductMapping.containsKey(productId)){
					remoteOfficeList.add(value);
				}
				else
				{
					remoteOfficeList = (ArrayList) remoteOfficeProductMapping.get(productId);
					remoteOfficeList.add(value);
				}
				remoteOfficeProductMapping.put(productId, remoteOfficeList);
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception when executing productwise remote office count query",e);
		}
		finally{
			CustomerInfoThreadLocal.setSkipCustomerFilter(skipCustomerFilter);
			RMMUtil.closeConnection(connection, dataSet);
		}
		return remoteOfficeProductMapping;
	}
	
	/**
	 * To fetch Metracker Details through the RestAPI
	 */
	public void updateDCMETrackDetails(){
		RestAPI restAPI = new RestAPI();		
		String response = null;
		try {
			restAPI.execute(1l, "GET_METRACK_DETAILS");	
			response = restAPI.getResponseText();			
		} catch(Exception e){
			throw new RuntimeException(e);
		}
		logger.log(Level.FINE,"response : ".concat(response));
		// This map becomes the source of remoteOfficeCountMap read by
		// getProductWiseRemoteOfficeCount.
		Map responseMap = restAPI.getResponseJSON().toMap();	
		this.setDcMETrackDetails(responseMap);
	}
	
	/**
	 * Tries To get RmMStartUp Conf File and Loads it In Memory
	 */
	public static Properties getRMMStartupProperties() {
		File file = new File(RMMConstants.RMM_STARTUP_INFO_CONF_FILE_PATH);
		try {
			if (!file.exists()) {
				file.createNewFile();
				logger.log(Level.INFO,"--- RMMStartupConfFile has been Created ---");
			}
		} catch (IOException e) {
			logger.log(Level.INFO,"Error While Creating the RMMStartupConfFile : "
							.concat(e.getMessage()));
		}
		return StartupUtil
				.getProperties(RMMConstants.RMM_STARTUP_INFO_CONF_FILE_PATH);
	}
	
	/**
	 * Helper method to Check and Update the Startup Properties
	 * @param prop key to store the current timestamp under
	 */
	public static void updateStartUpProps(String prop) {
		try {
			Properties RMMStartUpProps = MERMMTrackerUtil.getRMMStartupProperties();
			if (RMMStartUpProps.containsKey("FirstStartupTime")) {
				if (!RMMStartUpProps.containsKey(prop)) {
					updateTimeStampToRMMStartupInfoFile(prop);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while updating ".concat(prop));
		}
	}
	/**
	 * Reloads the file, sets key to the current epoch milliseconds as a string and stores the
	 * whole set back, replacing any earlier value of key.
	 */
	public static void updateTimeStampToRMMStartupInfoFile(String key) {
		Properties RMMStartUpProps = getRMMStartupProperties();
		RMMStartUpProps.put(key, String.valueOf(System.currentTimeMillis()));
		StartupUtil.storeProperties(RMMStartUpProps,
				RMMConstants.RMM_STARTUP_INFO_CONF_FILE_PATH);
	}
	
	/**
	 * check whether no ADSProductDetails entry has a host other than the local hostname
	 */
	public boolean isHostNameSame() {
		try{
			String hostName = InetAddress.getLocalHost().getHostName().toLowerCase();
			Criteria addressCri = new Criteria(Column.getColumn("ADSProductDetails", "HOST"), hostName, QueryConstants.NOT_EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("ADSProductDetails", addressCri);
			if(dataObject.isEmpty()) {
				return true;
			}
		}
		catch(UnknownHostException | DataAccessException e) {
			logger.log(Level.SEVERE,"Exception while Fetching the hostname of the machine");
		}
		return false;
	}
}
