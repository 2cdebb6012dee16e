/*
 * Serves the license endpoints. It reports the current license, its usage counts and addon flags,
 * fetches evaluation details from the parent product over REST, upgrades from an uploaded license
 * file, and converts to the free edition. The report methods branch on registered, free or
 * evaluation and build nested "purchased"/"managed" maps. upgradeLicense runs a fixed order: parse
 * the uploaded file into instance fields, require every integrated product to be running, check
 * for a shortfall, validate the XML, then apply the license with addon hooks around it. The
 * parsed-file fields are shared between getUploadedLicenseDetails, isShortFallPresent and
 * logLicenseChange, so the parse step must run first in each upgrade.
 */
package com.me.rmm.license.api.v1.service;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.tools.prevalent.Component;
import com.adventnet.tools.prevalent.DataClass;
import com.adventnet.tools.prevalent.Details;
import com.adventnet.tools.prevalent.InputFileParser;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.license.LicenseHandler;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.common.util.RmmDbSyncUtil;
import com.me.rmm.license.addons.impl.RMMSecAddonImpl;
import com.me.rmm.license.addons.provider.RMMAddonsProvider;
import com.me.rmm.license.api.v1.factory.RMMLicenseService;
import com.me.rmm.license.core.FreeEditionHandler;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.util.CommonUtil;
import com.me.rmm.util.RMMFwUtil;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RMMLicenseServiceImpl implements RMMLicenseService{

	/**
	 * General reads log to RMMLogger, while upgrade and migration steps log to LicenseLogger;
	 * logLicenseChange writes to a third, history logger.
	 */
	private static Logger logger = Logger.getLogger("RMMLogger");
	private static Logger licenseLogger = Logger.getLogger("LicenseLogger");
	
	/**
	 * Resolves an uploaded file ID and customer ID into a stored path under the "License" category
	 * for getUploadedLicenseDetails.
	 */
	FileAccess dcFileAccess = new FileAccess();
	/**
	 * Provider singleton captured once per instance; several methods also call
	 * RMMLicenseProvider.getInstance() directly for the same data.
	 */
	RMMLicenseProvider licenseProvider = RMMLicenseProvider.getInstance();
	/**
	 * Details of the "ID" entry of the most recently uploaded file; isShortFallPresent reads user
	 * and machine counts from it.
	 */
	private Details newLicenseFileDetails;
	private Details opmLicenseFileDetails;
	/**
	 * Filled by getUploadedLicenseDetails with the "ID" details under "DC" and the second
	 * product's details under the other tag; isShortFallPresent and logLicenseChange both read it.
	 */
	private Map<String,Details> componentLicenseFileDetails = new HashMap<>();
	
	@Override
	public Map getLicenseDetails() throws RMMException {
		// A LinkedHashMap, so the response keys come out in the order they are put below.
		Map<String,Object> licenseDetails=new LinkedHashMap<>();
		
		// These common fields are added before the try, so a runtime failure here reaches the
		// caller unwrapped instead of as error 1116001.
		licenseDetails.put("licenseEdition", getLicenseEditionMsg());
		licenseDetails.put("productName", licenseProvider.getProductName());
		licenseDetails.put("buildNumber", RmmProductLoader.getInstance().getValue("rmm_productversion"));		
		licenseDetails.put("installationDate", RMMLicenseUtil.getInstallationDate());
		addLicensedToName(licenseDetails); 
		addProductExpiryDate(licenseDetails);
		licenseDetails.put("addonDetails", getFeatureAddonsStatus());

		try
		{
			// Registered is tested first, then free; any other license is treated as evaluation
			// and gets the evaluation counts.
			if(licenseProvider.getRMMLicenseAPI().isRegisteredLicense()) {
				
				addPropsForRegistered(licenseDetails);
			}
			else if(licenseProvider.getRMMLicenseAPI().isFreeLicense()) {
				addPropsForFreeEdition(licenseDetails);
			}
			else { 
				addPropsForEvaluation(licenseDetails);
			}
			// Addon properties are appended after the base fields, and secAddon is then dropped
			// unless isBSPEnabled accepts this finished map.
			RMMAddonsProvider.addAllAddonProps(licenseDetails);
			if (!RMMSecAddonImpl.isBSPEnabled(licenseDetails)) {
				licenseDetails.remove("secAddon");
			}
			
			return licenseDetails;

		}
		catch(Exception se)
		{
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR,"1116001","rmm.license.error_in_getting_license_detail");
		}
	}
	
	@Override
	public Map<String, Boolean> getFeatureAddonsStatus() {
		// Two provider flags; getLicenseDetails nests this map under addonDetails.
		Map<String,Boolean> addonStatusMap=new HashMap<>();
		addonStatusMap.put("isMultiLangEnabled", licenseProvider.isLanguagePackEnabled());
		addonStatusMap.put("isSgsEnabled", licenseProvider.isFwsEnabled());
		return addonStatusMap;
	}
	
	@Override
	public Map getEvaluationDetails() throws RMMException {

		// The parent product's API ID and headers are looked up by the name
		// "GET_EVALUATION_DETAILS", and the call is made with no body and empty parameters.
		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();

		logger.log(Level.INFO, "Calling DC getEvaluationDetails API");
		Map returnResponse = null;

		try {
			Long apiId = RestAPIUtil.getAPIId(parentProductId, "GET_EVALUATION_DETAILS");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			Object dcResponse = restAPI.execute(parentProductId, apiId, null, new Properties(), headers, false);

			// Only a "Success" status, in any case, turns the response into a map; any other
			// status returns null to the caller without an exception.
			boolean isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId,dcResponse).equalsIgnoreCase("Success");
			if (isSuccess) {
				// Assumes a successful response is a JSONObject; any other type throws
				// ClassCastException, which the catch turns into a 500 with code 1116011.
				returnResponse = ((JSONObject) dcResponse).toMap();
			}
			return returnResponse;

		} catch (Exception e) {
			logger.log(Level.INFO,"Exception occurred when calling DC API for getting EvaluationDetails");
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR,"1116011","rmm.license.error_in_getting_evaluation_detail");
		}

	}

	public String getLicenseEditionMsg()
	{
		// The raw category string is the fallback: it is used as the i18n key when no license type
		// matches, and it is returned as-is when the lookup throws.
		String licenseCategory=licenseProvider.getProductCategoryString();
		String licenseCategoryMsg= licenseCategory;
		
		if (licenseProvider.getRMMLicenseAPI().isRegisteredLicense()) {
			licenseCategoryMsg="rmm.license.registered_version";
		}
		else if (licenseProvider.getRMMLicenseAPI().isFreeLicense()) {
			licenseCategoryMsg="rmm.license.free_edition";
		}
		else if (licenseProvider.getRMMLicenseAPI().isEvaluationLicense()) {
			licenseCategoryMsg="rmm.license.trial_version";
		}
		
			try 
			{
				// For example, a registered license picks "rmm.license.registered_version" and
				// returns its localized text; if I18N fails, the category string is returned, not
				// the key.
				licenseCategoryMsg = I18N.getMsg(licenseCategoryMsg, new Object[]{});
			} 
			catch (Exception e) 
			{
			logger.log(Level.WARNING, "Exception while getting i18n key",e);
			return licenseCategory;
			}
		return licenseCategoryMsg;
	}
	
	private void addLicensedToName(Map<String,Object> licenseDetails)
	{
		// Free and evaluation licenses show the user name; every other license shows the company
		// name.
		if (licenseProvider.getRMMLicenseAPI().isFreeLicense() || licenseProvider.getRMMLicenseAPI().isEvaluationLicense()) {

			licenseDetails.put("licensedTo", licenseProvider.getUserName());
		}
		else {

			licenseDetails.put("licensedTo", licenseProvider.getCompanyName());
		}
	}
	
	private void addProductExpiryDate(Map<String,Object> licenseDetails)
	{
		// Free licenses add no expiry field, and evaluation licenses add only the days left as a
		// string; only the remaining licenses reach the date formatting below.
		if(licenseProvider.getRMMLicenseAPI().isFreeLicense())
		{
			return;
		}
		else if(licenseProvider.getRMMLicenseAPI().isEvaluationLicense())
		{
			licenseDetails.put("evaluationDaysLeft", String.valueOf(licenseProvider.getEvaluationDays()));
			return;
		}
		
		String licenseExpiryDate = licenseProvider.getProductExpiryDate();
        // The license date is formatted with a space separator and the AMS date with "-"; a result
        // equal to "never" in any case is normalized to "Never".
        licenseExpiryDate = RMMLicenseUtil.formatDate(licenseExpiryDate, " ");
        licenseExpiryDate = (licenseExpiryDate.equalsIgnoreCase("never")) ? "Never" : licenseExpiryDate;
		licenseDetails.put("licenseExpiryDate",licenseExpiryDate);
		
		// The AMS date is added only when the provider returns a non-null value.
		if(licenseProvider.getProductAMSExpiryDate() != null)
		{
	        String amsExpiryDate = licenseProvider.getProductAMSExpiryDate();
	        amsExpiryDate = RMMLicenseUtil.formatDate(amsExpiryDate, "-");
			licenseDetails.put("amsExpiryDate",amsExpiryDate);
		}
	}
	
	/**
	 * Builds four purchased/managed pairs, the purchased side taken from the free-edition limits:
	 * users, all endpoints, "DC" endpoints as managementEndpoints, and the second component's
	 * endpoints as monitoringEndpoints.
	 */
	private void addPropsForFreeEdition(Map<String,Object> licenseDetails) {
		FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();
		Map<String,Object> userDetailsMap=new HashMap<>();
		userDetailsMap.put("purchased", freeEditionHandler.getFreeEditionUsers());
		userDetailsMap.put("managed",DMUserHandler.getUsersCountWithLogin());
		licenseDetails.put("users",userDetailsMap);
		
		Map<String,Object> systemDetailsMap=new HashMap<>();
		systemDetailsMap.put("purchased", freeEditionHandler.getFreeEditionEndpoints());
		systemDetailsMap.put("managed", licenseProvider.getRMMLicenseAPI().getManagedEndpointsCount());
		licenseDetails.put("endpoints",systemDetailsMap);
		
		Map<String,Object> dcDetailsMap=new HashMap<>();
		dcDetailsMap.put("purchased", freeEditionHandler.getFreeEditionComputers());
		dcDetailsMap.put("managed", RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("DC"));//Managed Endpoints in DC
		licenseDetails.put("managementEndpoints",dcDetailsMap);
		
		Map<String,Object> opmDetailsMap=new HashMap<>();
		opmDetailsMap.put("purchased", freeEditionHandler.getFreeEditionMonitoringEndpoints());
		opmDetailsMap.put("managed", RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("OpManager"));//Managed Endpoints in OPM
		licenseDetails.put("monitoringEndpoints",opmDetailsMap);
	}
	
	/**
	 * Users are always reported, but endpoints only when the endpoint service is enabled, so the
	 * endpoints key can be missing from a registered response.
	 */
	private void addPropsForRegistered(Map<String,Object> licenseDetails) {

		Map<String,Object> userDetailsMap=new HashMap<>();
		// The technician count is a string; formatCount turns it into an Integer or the word
		// "Unlimited".
		userDetailsMap.put("purchased", formatCount(licenseProvider.getNoOfTechnicians()));
		userDetailsMap.put("managed",DMUserHandler.getUsersCountWithLogin());
		licenseDetails.put("users",userDetailsMap);

		if(licenseProvider.getRMMLicenseAPI().isEndpointServiceEnabled())
		{
			Map<String,Object> endpointDetailsMap=new HashMap<>();
			endpointDetailsMap.put("purchased", formatCount(licenseProvider.getRMMLicenseAPI().getNoOfWorkstationEndpointLicense()));
			endpointDetailsMap.put("managed", licenseProvider.getRMMLicenseAPI().getManagedEndpointsCount());
			licenseDetails.put("endpoints",endpointDetailsMap);
		}
	}

	private void addPropsForEvaluation(Map<String,Object> licenseDetails) {

		Map<String,Object> userDetailsMap=new HashMap<>();
		// An evaluation license always shows "Unlimited" for users.
		userDetailsMap.put("purchased", formatCount("Unlimited") );
		userDetailsMap.put("managed",DMUserHandler.getUsersCountWithLogin());
		licenseDetails.put("users",userDetailsMap);

		Map<String,Object> endpointDetailsMap=new HashMap<>();
		endpointDetailsMap.put("purchased", formatCount(licenseProvider.getRMMLicenseAPI().getNoOfWorkstationEndpointLicense()));
		endpointDetailsMap.put("managed", licenseProvider.getRMMLicenseAPI().getManagedEndpointsCount());
		licenseDetails.put("endpoints",endpointDetailsMap);
	}
	
	/**
	 * Maps "unlimited" in any case to "Unlimited" and parses anything else, so "25" becomes 25; a
	 * non-numeric or null string throws, which the callers' try in getLicenseDetails reports as
	 * 1116001.
	 */
	private Object formatCount(String count) 
	{
    	return count.equalsIgnoreCase("unlimited") ? "Unlimited" : Integer.parseInt(count);
	}
	
	
	@Override
	public Map<String, Object> upgradeLicense(Map<String,Object> licenseUpgradeDetails,Long customerID,String userName) throws RMMException {

		try {
			licenseLogger.log(Level.INFO, "**********************************************************************");
        	licenseLogger.log(Level.INFO, "RMMLicense : License Upgrade invoked ... ");
        	licenseLogger.log(Level.INFO, "**********************************************************************");
			
			// Must run first. It puts licensePath and licenseFile into the map and fills the
			// Details fields that the shortfall check and the history log read.
			getUploadedLicenseDetails(licenseUpgradeDetails,customerID);
			// Starts as false so that a shortfall response, which returns before the license is
			// applied, reports no upgrade.
			licenseUpgradeDetails.put("licenseUpgradeStatus", false);
			
			licenseLogger.log(Level.INFO, "RMMLicense : Fetching integrated products running status ... ");
			// Every listed product must be both running and integrated. The first one that is not
			// aborts with 412 and code 1116002, and its tag name goes into the localized message.
			List<Map> runningStatusList = LicenseHandler.getInstance().checkforRunningStatus();
			
			for(Map statusMap : runningStatusList)
			{
				Boolean runningStatus = (Boolean)statusMap.get("RUNNING_STATUS");
				Boolean isIntegrated = (Boolean)statusMap.get("IS_INTEGRATED");
				Long productId = (Long)statusMap.get("PRODUCT_ID");
				String productTagName = AdsCommonUtilExtn.getProductTagName(productId);
				licenseLogger.log(Level.INFO, "RMMLicense : {0} -> RUNNING : {1} ",new Object[]{productTagName,runningStatus});
				
				if(!runningStatus || !isIntegrated)
				{
					// Only the display name in the log line and in the error text changes; the tag
					// used elsewhere is untouched.
					if(productTagName.equalsIgnoreCase("OpManager"))
					{
						productTagName = "Monitoring Central";
					}
					
					licenseLogger.log(Level.SEVERE, "RMMLicense : License upgrade failed, {0} is down",productTagName);
					throw new RMMException(Response.Status.PRECONDITION_FAILED, "1116002",I18N.getMsg("rmm.license.server_down", new Object[]{productTagName}));
				}
			}
			
			// When a shortfall is found, nothing is applied and the response is built from the
			// same map; constructLicenseUpgradeResponse returns countDetails whenever the map
			// holds that key.
			if(isShortFallPresent(licenseUpgradeDetails))
			{
				return constructLicenseUpgradeResponse(licenseUpgradeDetails);
			}
			
			JSONObject licenseJson = new JSONObject(licenseUpgradeDetails);
			
			// The XML check comes after the shortfall check, so a shortfall response is returned
			// even for a file that would fail validation.
			if(!isValidLicense(licenseJson))
			{
				licenseLogger.log(Level.SEVERE, "RMMLicense : Invalid license file");
				throw new RMMException(Response.Status.BAD_REQUEST, "1116003","rmm.license.upload_valid_license");
			}
			
			// Addon pre-actions, the apply, addon post-actions, the limit-exceeded refresh and the
			// subscriber DB sync run in this order, and only after every check above has passed.
			preLicenseUpgradeActions();
			LicenseHandler.getInstance().upgradeLicense(licenseJson);
			postLicenseUpgradeActions();
			RMMLicenseUtil.setLicenseLimitExceededParam();
			
			RmmDbSyncUtil.dbSyncWithSubscribers();
			
			licenseLogger.log(Level.INFO, "RMMLicense : License upgrade completed ... ");
			
			// constructLicenseUpgradeResponse reads appliedComponents, failedComponents and
			// failedComponentsDetails from this map, so those entries must be present after the
			// apply step.
			return constructLicenseUpgradeResponse(CommonUtil.jsonObjectToMap(licenseJson));
		}catch(RMMException ex) {
			licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in license upgrade", ex);
			throw ex;	
		}
		catch (Exception e) {
			licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in license upgrade", e);
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116004", "rmm.license.api_license_upgrade_failure");
		}
	}
	
	private void preLicenseUpgradeActions()
	{
		RMMAddonsProvider.preLicenseUpgradeActions();
	}
	
	private void postLicenseUpgradeActions()
	{
		RMMAddonsProvider.postLicenseUpgradeActions();
	}
	
	/**
	 * Valid means the file parses with the SecurityUtil document builder, holds exactly two
	 * AdventNetLicense elements, and each one's name attribute is in the accepted list. A file
	 * with one element, or with two where one name is unknown, returns false.
	 */
	private boolean isValidLicense(JSONObject licenseJson) {
		
		licenseLogger.log(Level.INFO, "RMMLicense : Validating License File ... ");
		
		ArrayList<String> productNames = new ArrayList<String>();
	    
		productNames.add("ManageEngine RMM Central");
	    productNames.add("AdventNet ManageEngine OpManager");
		
		try 
		{
			// The path is read from the licenseFile entry that getUploadedLicenseDetails stored.
			String appliedLicensePath = (String) licenseJson.opt("licenseFile");
			
			DocumentBuilder documentBuilder = SecurityUtil.getDocumentBuilder(true);
			Document parse = documentBuilder.parse(appliedLicensePath);
			NodeList adventNetLicense = parse.getElementsByTagName("AdventNetLicense");
			
			if(adventNetLicense.getLength()!=2)
				return false;
			
			for (int i = 0; i < adventNetLicense.getLength(); i++) {
				
				Element item = (Element)adventNetLicense.item(i);
				String productName = item.getAttribute("name");
				
				if(!productNames.contains(productName))
					return false;
			}
			
			licenseLogger.log(Level.INFO, "RMMLicense : License File is valid !");
			
			return true;
		}catch(Exception e)
		{
			licenseLogger.log(Level.SEVERE, "RMMLicense : Exception while parsing the license file." , e);
			return false;
		}
	}
	
	private void getUploadedLicenseDetails(Map licenseUpgradeDetails,Long customerID) throws RMMException
	{
		try
		{
			licenseLogger.log(Level.INFO, "RMMLicense : Getting Uploaded License Details ... ");
			// String.valueOf turns a missing fileID into "null", so parseLong throws and the catch
			// below reports it as 400.
			String fileIDString = String.valueOf(licenseUpgradeDetails.get("fileID"));
			Long fileID = Long.parseLong(fileIDString);
			String filePath  = dcFileAccess.getFilePath(fileID, customerID, "License");
			if (filePath == null) 
			{
				licenseLogger.log(Level.SEVERE, "RMMLicense : License filePath is null");
				throw new RMMException(Response.Status.BAD_REQUEST, "1116002", "rmm.license.api_license_upgrade_failure");
			}
			licenseUpgradeDetails.put("licensePath", filePath);
			File licenseFile = new File(filePath);
			licenseUpgradeDetails.put("licenseFile", licenseFile);
			InputFileParser input=new InputFileParser(filePath);
				
			DataClass fileData=input.getDataClass();
			// The "ID" details feed the user and machine counts; the second product's details are
			// looked up by name with two further keys.
			newLicenseFileDetails=fileData.getDetails("ID");
			opmLicenseFileDetails=fileData.getDetail("AdventNet ManageEngine OpManager","RMM","OEM");
			
			// Overwrites both entries on every upload, so later steps always see the latest file.
			componentLicenseFileDetails.put("DC", newLicenseFileDetails);
			componentLicenseFileDetails.put("OpManager", opmLicenseFileDetails);
			
			licenseLogger.log(Level.INFO, "RMMLicense : license file stored path {0} " , filePath);
		}
		catch(Exception e)
		{
			licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in retrieving uploaded license file details: ", e);
			throw new RMMException(Response.Status.BAD_REQUEST, "1116004", "rmm.license.api_license_upgrade_failure");
		}
	}
	
	/**
	 * Builds the upgrade response. countDetails wins first; otherwise the number of applied
	 * components decides: 2 means success, 0 gives code 1116003, and some applied plus some failed
	 * gives 600000. For example, applied [X] and failed [Y] returns status false with errorCode
	 * 600000.
	 */
	private Map<String,Object> constructLicenseUpgradeResponse(Map<String, Object> licenseUpgradeDetails)
    {
    	Map<String,Object> responseMap = new HashMap<>();
    	responseMap.put("licenseUpgradeStatus",(Boolean)licenseUpgradeDetails.get("licenseUpgradeStatus"));
    	
    	if(licenseUpgradeDetails.containsKey("countDetails"))
    	{
    		responseMap.put("countDetails",licenseUpgradeDetails.get("countDetails"));
    		// Each shortfall response increments a persistent page-visit counter.
    		increaseLicenseUpgradeShortFallPageVisitCount();
    		return responseMap;
    	}
		// The casts and size calls expect these three entries to be lists; that is reached only on
		// the non-shortfall path.
		List successComponents=(ArrayList) licenseUpgradeDetails.get("appliedComponents");
		List failedComponents=(ArrayList) licenseUpgradeDetails.get("failedComponents");
		List failedComponentsDetails=(ArrayList) licenseUpgradeDetails.get("failedComponentsDetails");
    	
    	// If exactly one component is applied and none failed, no branch matches and only
    	// licenseUpgradeStatus false is returned.
    	if(successComponents.size()==2)
    	{
    		responseMap.put("licenseUpgradeStatus", true);
    		// Full success resets the migration flag and writes the history entry; a partial
    		// result also resets the flag but writes no history.
    		SyMUtil.updateSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED", "false");
    		logLicenseChange(componentLicenseFileDetails);
    	}
    	else if (successComponents.size()==0)
		{
    		responseMap.put("errorCode", "1116003");
    		responseMap.put("errorMsg", I18N.getMsg("dc.license.enter_valid_license", new Object[]{}));
		}
    	else if (failedComponents.size()>0 && successComponents.size()>0 )
    	{
    		responseMap.put("errorCode", "600000");
    		responseMap.put("errorMsg", I18N.getMsg("rmm.license.not_applied_properly", new Object[]{}));
    		if(failedComponentsDetails.size() > 0)
    		{
    			// Only the first failure's detail is returned.
    			responseMap.put("errorDetails", failedComponentsDetails.get(0));
    		}
    		SyMUtil.updateSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED", "false");
    	}
    	
        return responseMap;
    }
	
	/**
	 * Writes one timestamped history entry. For each component tag it adds the product name,
	 * category, type and version, then each component's text cut before "Component Groups".
	 * HashMap iteration means the order of the two products in the entry is not fixed.
	 */
	private void logLicenseChange(Map<String,Details> componentLicenseFileDetails)
	{
		DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"); 
		LocalDateTime now = LocalDateTime.now();
		String message = "\n\n\n---------- "+dtf.format(now)+" ----------\n";
		
		try {
			for(String productTag : componentLicenseFileDetails.keySet()) {
				Details licenseFileDetails = componentLicenseFileDetails.get(productTag);
				message += licenseFileDetails.getProductName() + " | Category: " + licenseFileDetails.getProductCategory() 
				+ " | Type: " + licenseFileDetails.getProductLicenseType() + " | v" + licenseFileDetails.getProductVersion() + "\n";
				
				List<Component> components = licenseFileDetails.getComponents();
				for(Component component : components) {
					// split takes everything before the first "Component Groups"; when the marker
					// is absent, the whole string is kept.
					message += component.toString().split("Component Groups")[0] + "\n";
				}
				// Replacing on the whole accumulated message each pass also rewrites earlier
				// lines, where it finds nothing left to change.
				message = message.replace("Component Name:", "Component:").replace("Component Properties:", " | ");
			}
		}catch (Exception e) {
			logger.log(Level.SEVERE,"LicenseException: Exception while trying to log license change",e);
		}
		
		
		Logger licenseHistoryLogger = Logger.getLogger("LicenseHistoryLogger");
		licenseHistoryLogger.log(Level.INFO, message);
	}

	/**
	 * countDetailsMap is reset to an empty map first, so the user, machine, addon and shortfall
	 * steps fill it for this upload only. The calls read newLicenseFileDetails and
	 * componentLicenseFileDetails, which must already be set.
	 */
	private Boolean isShortFallPresent(Map<String,Object> licenseUpgradeDetails) throws RMMException
    {
        try
        {
        	licenseLogger.log(Level.INFO, "RMMLicense : Checking for shortfall ... ");
            licenseUpgradeDetails.put("countDetailsMap", new HashMap());
            RMMLicenseUtil.addUsersCountDetails(newLicenseFileDetails,licenseUpgradeDetails);
            RMMLicenseUtil.addMachinesCountDetails(newLicenseFileDetails,licenseUpgradeDetails);
            RMMLicenseUtil.addAllAddonCountDetails(componentLicenseFileDetails,licenseUpgradeDetails);
            RMMLicenseUtil.addShortfallDetails(licenseUpgradeDetails);
            if (RMMLicenseUtil.isShortfallPresent((Map)licenseUpgradeDetails.get("countDetailsMap"))) {
		        RMMLicenseUtil.generateCountsResponse(licenseUpgradeDetails);
                return true;
        	}
            
        	return false;
        }
        catch (RMMException e) {
        	licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in checking for shortfall", e);
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR,"1116004", "rmm.license.api_license_upgrade_failure");
		}
        catch (Exception e) {
        	licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in checking for shortfall", e);
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR,"1116004", "rmm.license.api_license_upgrade_failure");
        }
        
    }
	
	/**
	 * Returns the overall counts and limit flags plus one split per component. Only license type
	 * "F" (any case) takes per-component limits from the free-edition handler and per-tag flags.
	 * Every other type reuses the overall value: a licensed count of "50" gives "50" for both
	 * components, and both inherit the overall reached and exceeded flags.
	 */
	@Override
	public Map getLicenseUsageDetails() throws RMMException {
		
		Map licenseDetails = new HashMap();
		logger.log(Level.INFO, "Getting license usage details");
		
		try
		{
			
			String licenseEndpointsCount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getNoOfWorkstationEndpointLicense();
			int managedEndpointsCount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount();
			int managedDCEndpointsCount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("DC");//Managed Endpoints in DC
			int managedOPMEndpointsCount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("OpManager");
			int managedMDMDevicesCount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("mdmDevices");
			boolean isEndpointsLicenseReached = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseReached();
			boolean isEndpointLimitExceeded = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseExceeded();
			String licenseType = RMMLicenseProvider.getInstance().getLicenseType();
			String licensedDCEndpointsCount;
			String licensedOPMEndpointsCount;
			boolean isDCEndpointsLicenseReached,isDCEndpointLimitExceeded,isOPMEndpointsLicenseReached,isOPMEndpointLimitExceeded;
			
			if(licenseType.equalsIgnoreCase("F"))
			{
				// The free limits are turned into strings so that the licensed counts are strings
				// in both branches.
				licensedDCEndpointsCount = String.valueOf(FreeEditionHandler.getInstance().getFreeEditionComputers());
				licensedOPMEndpointsCount = String.valueOf(FreeEditionHandler.getInstance().getFreeEditionMonitoringEndpoints());
				
				isDCEndpointsLicenseReached = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseReached("DC");
				isDCEndpointLimitExceeded = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseExceeded("DC");
				
				isOPMEndpointsLicenseReached = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseReached("OpManager");
				isOPMEndpointLimitExceeded = RMMLicenseProvider.getInstance().getRMMLicenseAPI().isEndpointsLicenseExceeded("OpManager");
			}
			else
			{
				licensedDCEndpointsCount = licenseEndpointsCount;
				licensedOPMEndpointsCount = licenseEndpointsCount;
				
				isDCEndpointsLicenseReached = isEndpointsLicenseReached;
				isDCEndpointLimitExceeded = isEndpointLimitExceeded;
				isOPMEndpointsLicenseReached = isEndpointsLicenseReached;
				isOPMEndpointLimitExceeded = isEndpointLimitExceeded;
				
			}
			
			licenseDetails.put("licensedEndpointsCount", licenseEndpointsCount);
			licenseDetails.put("managedEndpointsCount", managedEndpointsCount);
			licenseDetails.put("managedDCEndpointsCount", managedDCEndpointsCount);
			licenseDetails.put("managedOPMEndpointsCount", managedOPMEndpointsCount);
			licenseDetails.put("managedMDMDevicesCount", managedMDMDevicesCount);
			
			licenseDetails.put("isEndpointsLicenseLimitReached", isEndpointsLicenseReached);
			licenseDetails.put("isEndpointLimitExceeded", isEndpointLimitExceeded);
			licenseDetails.put("licenseType", licenseType);
			licenseDetails.put("licensedDCEndpointsCount", licensedDCEndpointsCount);
			licenseDetails.put("licensedOPMEndpointsCount", licensedOPMEndpointsCount);
			
			licenseDetails.put("isDCEndpointsLicenseLimitReached", isDCEndpointsLicenseReached);
			licenseDetails.put("isOPMEndpointsLicenseLimitReached", isOPMEndpointsLicenseReached);
			licenseDetails.put("isDCEndpointLimitExceeded", isDCEndpointLimitExceeded);
			licenseDetails.put("isOPMEndpointLimitExceeded", isOPMEndpointLimitExceeded);
			
			// Addon usage is added last, under a single addons key.
			licenseDetails.put("addons", RMMAddonsProvider.getAllAddonUsageDetails());

			return licenseDetails;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "RMMLicense : Exception in getting the license usage details :", e);
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116001", "rmm.license.error_in_getting_license_detail");
		}
		
	}
	/**
	 * Builds the free-edition limits against current usage and adds general shortfall details. A
	 * shortfall returns the counts with conversionStatus false. Otherwise it converts, triggers
	 * the second component's free-edition migration, refreshes the limit-exceeded flag and sets
	 * conversionStatus true.
	 */
	@Override
	public Map migrateToFreeEdition(long loginId) throws RMMException
	{	
        licenseLogger.log(Level.INFO, "**********************************************************************");
    	licenseLogger.log(Level.INFO, "RMMLicense : Migration to Free Edition invoked ... ");
    	licenseLogger.log(Level.INFO, "**********************************************************************");
        Map<String,Object> responseMap = new HashMap<>();
        // Set to false before the try, so the shortfall path returns false without changing it.
        responseMap.put("conversionStatus", false);
        
        try
        {
        	Map<String,Object> countDetailsMap = new HashMap<>();
			
            addPropsForFreeEditionMigration(countDetailsMap);
            licenseLogger.log(Level.INFO, "RMMLicense : Checking for shortfall [Free Edition] ... ");
            RMMLicenseUtil.addGeneralShortfallDetails((Map) countDetailsMap);
            
            if(RMMLicenseUtil.isShortfallPresent((Map) countDetailsMap))
            {
            	responseMap.put("countDetailsMap", countDetailsMap);
            	RMMLicenseUtil.generateCountsResponse(responseMap);
            }
            else
            {
            	// Conversion runs before the migration trigger and the limit refresh; a failure in
            	// any of them leaves conversionStatus false and surfaces as 1116005.
            	RMMLicenseUtil.convertToFreeEdition(loginId);
            	RMMLicenseUtil.triggerOPMFreeEditionMigration();
            	RMMLicenseUtil.setLicenseLimitExceededParam();
            	responseMap.put("conversionStatus", true);
            	licenseLogger.log(Level.INFO, "RMMLicense : Successfully migrated to Free Edition ... ");
            }
        } catch (RMMException dce) {
        	licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in migrating to Free Edition ... ",dce);
            // RMMExceptions from RMMLicenseUtil keep their own code; other errors become 500 with
            // 1116005.
            throw dce;
        } catch (Exception ex) {
        	licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in migrating to Free Edition ... ",ex);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116005", "rmm.license.free_edition_migration_error");
        }
        
		return responseMap;
	}
	
	/**
	 * The same three endpoint pairs as addPropsForFreeEdition, without users, followed by the
	 * addon free-edition counts; the shortfall check compares these pairs.
	 */
	private void addPropsForFreeEditionMigration(Map<String,Object> countDetailsMap) throws Exception{
		
		licenseLogger.log(Level.INFO, "RMMLicense : Adding props for Free Edition Migration ... ");
		FreeEditionHandler freeEditionHandler = FreeEditionHandler.getInstance();
		
		//Endpoints
		Map<String,Object> systemDetailsMap=new HashMap<>();
		systemDetailsMap.put("purchased", freeEditionHandler.getFreeEditionEndpoints());
		systemDetailsMap.put("managed", RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount());
		countDetailsMap.put("endpoints",systemDetailsMap);
		licenseLogger.log(Level.INFO, "RMMLicense : System Endpoint Details - {0}", systemDetailsMap);
		
		Map<String,Object> dcDetailsMap=new HashMap<>();
		dcDetailsMap.put("purchased", freeEditionHandler.getFreeEditionComputers());
		dcDetailsMap.put("managed", RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("DC"));//Managed Endpoints in DC
		countDetailsMap.put("managementEndpoints",dcDetailsMap);
		licenseLogger.log(Level.INFO, "RMMLicense : Management component Endpoint Details - {0}", dcDetailsMap);
		
		Map<String,Object> opmDetailsMap=new HashMap<>();
		opmDetailsMap.put("purchased", freeEditionHandler.getFreeEditionMonitoringEndpoints());
		opmDetailsMap.put("managed", RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount("OpManager"));//Managed Endpoints in OPM
		countDetailsMap.put("monitoringEndpoints",opmDetailsMap);
		licenseLogger.log(Level.INFO, "RMMLicense : Monitoring component Endpoint Details - {0}", opmDetailsMap);
		
		RMMLicenseUtil.addAllAddonFreeEditionCountDetails(countDetailsMap);
		
	}

    /**
     * The counter is stored as a string parameter. A missing value starts from 0, so the first
     * visit stores "1"; a non-numeric stored value makes parseInt throw.
     */
    private void increaseLicenseUpgradeShortFallPageVisitCount(){
		int pageVisitCount = 0;
		String pageVisitCountStr = RMMFwUtil.getValueFromRmmParam("LicenseUpgradeShortfallPageVisitCount");

		if (pageVisitCountStr != null){
			pageVisitCount = Integer.parseInt(pageVisitCountStr);
		}
		++pageVisitCount;
		RMMFwUtil.saveOrUpdateRmmParam("LicenseUpgradeShortfallPageVisitCount", Integer.toString(pageVisitCount));
		logger.log(Level.INFO, "License Shortfall Page visit count updated :: Count - {0}", pageVisitCount);
	}
	
}
