/*
 * Implements customer create, update, summary and delete by calling REST APIs of the parent
 * product through RestAPI and turning the JSON results into JAX-RS responses. Create and update
 * copy the uploads into temp files with getInputFileMap and record a logo's temp name in the
 * shared customerFileMapping for the length of the call. They then send a multipart request and
 * undo both steps in finally. The summary joins local CustomerInfo data, the parent product's
 * remote-office list and endpoint counts. Delete removes the customer in the parent product first,
 * then tries OpManager, matched by customer name.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.common.util.RmmDbSyncUtil;
import com.me.rmm.dc.DcApiErrorHandling;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.listener.RMMListenerUtil;
import com.me.rmm.server.api.v1.factory.RMMCommonService;
import com.me.rmm.server.api.v1.factory.RMMCustomerService;
import com.me.rmm.server.factory.RMMApiFactoryProvider;
import com.me.rmm.server.metracker.MERMMTrackerUtil;
import com.me.rmm.util.ECUtil;
import com.me.rmm.util.RMMFwUtil;
import com.me.rmm.util.RMMUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMMCustomerServiceImpl implements RMMCustomerService {

    private static Logger logger = Logger.getLogger("RMMLogger");
    
    /**
     * Maps a customer name to the temp file name of the logo being uploaded for that customer.
     * Entries exist only while a create or update call runs, and the finally blocks remove them.
     * The map is static, so all instances share it, and synchronized for concurrent calls.
     */
    public static Map<String, String> customerFileMapping = Collections.synchronizedMap(new HashMap<String, String>());
    
    /**
     * Resolved once in the constructor by the key COMMON_SERVICE_IMPL; createCustomer uses it only
     * to count customers after a successful add.
     */
    private RMMCommonService rmmCommonService = null;
	
	public RMMCustomerServiceImpl() {
		rmmCommonService = (RMMCommonService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("COMMON_SERVICE_IMPL");
	}
    
    @Override
    public Response createCustomer(Map<String, UploadedFileItem> uploadedFiles, Properties properties) throws RMMException {
        
    	Long productId = AdsCommonUtilExtn.getParentProductId();
    	RestAPI restAPI = new RestAPI();
    	 String customerName = null;
    	 Object response = null;
    	 HashMap<String, File> fileMap = null;
    	try {
    		String boundary = RMMUtil.getParamBoundary();
    		 fileMap = getInputFileMap(uploadedFiles);
    		Long apiId = RestAPIUtil.getAPIId(AdsCommonUtilExtn.getParentProductId(), "ADD_CUSTOMER");
    		java.util.Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
    		// The boundary variable feeds both this header and restAPI.execute, so the header and
    		// the multipart body use the same value.
    		headerProps.put("Content-Type", "multipart/form-data;" + " boundary=" + boundary);
    		
    		 // A missing customerName makes toString throw NullPointerException, which the generic
    		 // catch turns into RMMException 1113001; customerName then stays null and the remove
    		 // in finally does nothing.
    		 customerName = properties.get("customerName").toString();
    		// Only the field named customerLogo is recorded. Two concurrent calls for the same
    		// name share one key, so the later put wins and the first call's finally removes the
    		// entry for both.
    		if((fileMap).containsKey("customerLogo")) {
    			customerFileMapping.put(customerName, fileMap.get("customerLogo").getName());
    		}
    		// customerName was read before encoding, so the map key is the value as sent by the
    		// caller.
    		properties = RMMFwUtil.encodeProperties(properties);
    		response = restAPI.execute(productId, apiId, properties, headerProps,fileMap,boundary);
    		// apiResponseCheck yields a status string; anything other than Success takes the error
    		// path.
    		boolean result = RmmApiErrorHandling.apiResponseCheck(productId, response).equals("Success");
    		if (!result) {
    			// The RMMException raised here passes through the first catch unchanged instead of
    			// being replaced by 1113001.
    			DcApiErrorHandling.throwRMMException(response);
    		}
    		else {
    			JSONObject responseJson = (JSONObject) response;
    			// getLong throws if defaultROID is missing or not numeric, and the generic catch
    			// then reports 1113001 even though the add call itself returned Success.
    			Long remoteOfficeID = responseJson.getLong("defaultROID");
    			RMMUtil.addOrDeleteRemoteOfficesForProducts(remoteOfficeID, new HashMap<>());
    			int customerCount = rmmCommonService.rmmCustomerList().size();
    			// The count is read after the add, and the start-up property is set only when the
    			// customer list has exactly one entry at that point.
    			if(customerCount == 1) {
    				MERMMTrackerUtil.updateStartUpProps("FirstCustomerCreationTime");
    			}
    			return Response.status(Response.Status.OK).entity(((JSONObject) response).toMap()).build();
    		}
    	} catch(RMMException ex) {
    		throw ex;
    	} catch (Exception e) {
    		logger.log(Level.WARNING, "Exception occurred in creating customer - {0}. Error - {1}", new Object[] { customerName,e.getLocalizedMessage() });
    		throw new RMMException("1113001");
    		
    	}finally {
    		// The finally runs on success and on every failure inside the try, so the sync, the
    		// map removal and the temp file deletion also happen when the add fails.
    		RmmDbSyncUtil.dbSyncWithSubscribers();
            customerFileMapping.remove(customerName);
			RMMFwUtil.deleteFiles(fileMap);
		}
    	// Reached only if throwRMMException returns without throwing; the raw response object
    	// becomes the entity.
    	return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
    }
    
    
    
    @Override
    public Response updateCustomer(Map<String, UploadedFileItem> uploadedFiles, Properties properties) throws RMMException {
    	
    	Long productId = AdsCommonUtilExtn.getParentProductId();
    	 RestAPI restAPI = new RestAPI();
    	 String boundary = RMMUtil.getParamBoundary();
    	 HashMap<String, File> fileMap = null;
    	 // boundary and customerName are computed before the try, so a missing customerName
    	 // surfaces as a NullPointerException that neither catch wraps, and the finally block does
    	 // not run.
    	 String customerName = properties.get("customerName").toString();
		Object response = null;
    	try {
    		 fileMap = getInputFileMap(uploadedFiles);
    		Long apiId = RestAPIUtil.getAPIId(AdsCommonUtilExtn.getParentProductId(), "UPDATE_CUSTOMER");
    		java.util.Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
    		headerProps.put("Content-Type", "multipart/form-data;" + " boundary=" + boundary);
    		// Same shared-map bookkeeping as createCustomer, keyed by the name from the request
    		// and removed again in finally.
    		if((fileMap).containsKey("customerLogo")) {
    			customerFileMapping.put(customerName, fileMap.get("customerLogo").getName());
    		}
    		properties = RMMFwUtil.encodeProperties(properties);
    		response = restAPI.execute(productId, apiId, properties, headerProps,fileMap,boundary);
    		boolean result = RmmApiErrorHandling.apiResponseCheck(productId, response).equals("Success");
    		if (!result) {
    			DcApiErrorHandling.throwRMMException(response);
    		}
    		else {
    			// On success the parent product's JSON is returned as a map with the JSON media
    			// type; no remote-office or tracker step follows, unlike createCustomer.
    			return Response.status(Response.Status.OK).entity(((JSONObject) response).toMap()).type(MediaType.APPLICATION_JSON).build();
    		}
    		
    	} catch(RMMException exception) {
    		throw exception;
    	} catch (Exception e) {
    		logger.log(Level.WARNING, "Exception occurred in updating customer - {0}. Error - {1}", new Object[] { customerName,e.getLocalizedMessage() });
    		// The wrapped error carries a message key and the customer name, unlike the bare
    		// 1113001 used on create.
    		throw new RMMException("1113002", "rmm.admin.customer.error_customer_updation" ,customerName);
    	}finally {
    		RmmDbSyncUtil.dbSyncWithSubscribers();
            customerFileMapping.remove(customerName);
			RMMFwUtil.deleteFiles(fileMap);
            logger.log(Level.SEVERE, "In RmmCustomerListener: customerDeleted :: ");
            // updateCountToRMM(false) runs after every update attempt that entered the try,
            // successful or not; deleteCustomer calls it with true only after the parent-product
            // delete succeeded.
            RMMListenerUtil.updateCountToRMM(false);
		}
    	return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).type(MediaType.APPLICATION_JSON).build();
    }

	/**
	 * Copies each upload into ../temp under a unique name ending in ".png", keyed
	 * by the form field name, for example "customerLogo". No uploads give an empty map. The
	 * callers delete these copies in their finally blocks.
	 */
	private HashMap<String, File> getInputFileMap(Map<String, UploadedFileItem> uploadedFiles) throws Exception {
		HashMap<String, File> fileMap = new HashMap<String, File>();  
		for(Map.Entry mapElement : uploadedFiles.entrySet()) // Iterating Map to get UploadedFileItem
		{
			UploadedFileItem uploadedFileItem = (UploadedFileItem) mapElement.getValue();

			
			// A random UUID keeps temp names distinct across concurrent uploads; every copy ends
			// in .png whatever the uploaded type.
			String tempFileName = UUID.randomUUID() + ".png";
			File tempFile = new File(".." + File.separator + "temp" + File.separator + tempFileName);
			ApiFactoryProvider.getFileAccessAPI().copyFileWithResponse(uploadedFileItem.getUploadedFile().getAbsolutePath(),
					tempFile.getAbsolutePath());
			// If two items share a field name, the returned map keeps only the later copy.
			fileMap.put(uploadedFileItem.getFieldName(), tempFile);
		}
		return fileMap;
	}
    
    
    /**
     * Builds the summary in three steps: local customer details, the parent product's remote
     * offices, then per-product endpoint counts. The first two throw on failure with codes 1113000
     * and 1114000, and the counts are added only when a customer name was found.
     */
    @Override
    public Response getCustomerSummary(String customerID) throws RMMException {
        // RMM Customer Details
        Map returnMap = new HashMap();
        // DC Details
        List roList = new ArrayList();
        String customerName;
        try {
            // Long.parseLong throws NumberFormatException for a non-numeric ID, which the generic
            // catch maps to a 500 RMMException 1113000; an unknown ID gives empty Properties and
            // the plain 1113000.
            Properties customerInfo = CustomerInfoUtil.getInstance().getCustomerInfo(Long.parseLong(customerID));
            if (customerInfo.size() == 0) {
                throw new RMMException("1113000");
            } else {
                customerName = (String) customerInfo.get("CUSTOMER_NAME");
                String timezone = (String) customerInfo.get("TIMEZONE");
                String email = (String) customerInfo.get("CUSTOMER_EMAIL");

                returnMap.put("customerID", customerID);
                returnMap.put("customerName", customerName);
                returnMap.put("customerEmail", email);
                returnMap.put("timezone", timezone != null ? SyMUtil.getFormattedTimeZone(timezone) : "--");
            }

        } catch (RMMException e) {
            // The 1113000 thrown for empty customer info lands here and is logged, then rethrown
            // as is.
            logger.log(Level.SEVERE, "DataAccessException in getting customer summary for customerid - " + customerID, e);
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting customer summary for customerid - "+ customerID, e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1113000", null);
        }

        try {
            RestAPI restAPI = new RestAPI();
            Long parentProductId = AdsCommonUtilExtn.getParentProductId();
            Long apiId = RestAPIUtil.getAPIId(parentProductId,
                    "LIST_REMOTE_OFFICE");
            Properties headers = RestAPIUtil.getAPIHeaders(apiId);
            headers.put("X-Customer", customerID.toString());
            Object dcResponse = restAPI.execute(parentProductId, apiId, null, headers);
            // The cast assumes an array; a JSON object reply raises ClassCastException, which
            // becomes RMMException 1114000.
            JSONArray remoteOffices = (JSONArray) dcResponse;
            returnMap.put("remoteOfficeCount", remoteOffices.length());

            for (Object remoteOfc : remoteOffices) {
                roList.add(ECUtil.getRoSummaryFromDcResponse(((JSONObject) remoteOfc).toMap()));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting branch office details - {0}",
                    e.getLocalizedMessage());
            throw new RMMException("1114000");
        }

        // customerName is always assigned by now but is null when CUSTOMER_NAME is absent; the
        // endpoint counts and remoteOfficeDetails are then left out while remoteOfficeCount stays.
        if (customerName != null) {
            Long totalEndpoints = RMMManagedEndpoints.getTotalEndpoints(customerName);
            Long dcEndpoints = RMMManagedEndpoints.getTotalDcEndpoints(customerName);
            Long mdmEndpoints = RMMManagedEndpoints.getTotalMdmEndpoints(customerName);
            Long opmEndpoints = RMMManagedEndpoints.getTotalOpmEndpoints(customerName);

            returnMap.put("managedDevices", totalEndpoints);
            returnMap.put("computerDevices", dcEndpoints);
            returnMap.put("mobileDevices", mdmEndpoints);
            returnMap.put("monitoringDevices", opmEndpoints);
            returnMap.put("remoteOfficeDetails", roList);
        }

        return Response.status(Response.Status.OK).entity(returnMap).type(MediaType.APPLICATION_JSON).build();
    }
    
    /**
     * Checks that the customer exists locally, reads OpManager's customer list, deletes in the
     * parent product, then deletes the OpManager customer with the same name. Failures up to and
     * including the parent delete throw; the OpManager delete only logs its errors.
     */
    @Override
    public Response deleteCustomer(Long customerId) throws RMMException {
        Long parentProductId = AdsCommonUtilExtn.getParentProductId();
        Long opmProductId = CommonUtil.getProductIdByTagName("OpManager");
        RestAPI restAPI = new RestAPI();
        String customerName = null;
        Object responseJSON = null;
        java.util.Properties properties = new java.util.Properties();
        Object dcResponse = null;
        try {
        	Criteria criteria = new Criteria(new Column("CustomerInfo", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
        	DataObject dataObject = SyMUtil.getPersistence().get("CustomerInfo", criteria);
        	// An unknown ID throws 1113001 before any remote call is made.
        	if(dataObject == null || dataObject.isEmpty()) {
        		throw new RMMException("1113001");
        	}
        	Row r = dataObject.getFirstRow("CustomerInfo");
        	customerName = r.getString("CUSTOMER_NAME");
        	Long apiId = RestAPIUtil.getAPIId(opmProductId, "LIST_CUSTOMERS");
			java.util.Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            // properties is still empty here; the same object later carries CustomerID for the
            // OpManager delete.
            responseJSON = restAPI.execute(opmProductId, apiId, properties, headerProps);
            Boolean result = RmmApiErrorHandling.apiResponseCheck(opmProductId, responseJSON).equals("Success");
            if (!result) {
            	logger.log(Level.SEVERE, "Error in getting Customer List from OPM {0}", responseJSON);
            	throw new RMMException("1113003", "rmm.admin.customer.deletion_failure", customerName);
            }
        }catch(RMMException e) {
        	throw e;
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Error in getting the customer or the Customer List from OPM", e);
        	throw new RMMException("1113003", "rmm.admin.customer.deletion_failure", customerName);
        }

        Map<Long, String> customerIds = new HashMap<>();
        // A success reply that is not an array leaves customerIds empty, so no OpManager customer
        // is matched later.
        if (responseJSON instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) responseJSON;
            for (Object obj : jsonArray) {
                JSONObject jsonObject = (JSONObject) obj;
                customerIds.put(jsonObject.getLong("CustomerID"), jsonObject.getString("CustomerName"));
            }
        }
        java.util.Properties queryParam = new java.util.Properties();
        queryParam.put("customerID", customerId);
        try {
        	Long apiId = RestAPIUtil.getAPIId(parentProductId, "DELETE_CUSTOMER");
        	java.util.Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
        	headerProps.setProperty("X-Customer", "All");
        	dcResponse = restAPI.execute(parentProductId, apiId, (java.util.Properties)null, queryParam,headerProps);
            Boolean result = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equals("Success");
            if (!result) {
 				// The cast is inside the try, so a failure reply that is not an object becomes
 				// 1113003; an object reply supplies its own errorCode and errorMsg, falling back
 				// to 1113003 and a generic message.
 				JSONObject dcResponseJson = (JSONObject) dcResponse;
 				logger.log(Level.INFO, dcResponse.toString());
 				throw new RMMException(dcResponseJson.optString("errorCode", "1113003"), dcResponseJson.optString("errorMsg", "Error is deleting Customer - " + customerName));
 			}
        } catch (RMMException e) {
        	throw e;
        } catch(Exception e) {
        	logger.log(Level.SEVERE, "Error in deleting the Customer in the parent product", e);
        	throw new RMMException("1113003", "rmm.admin.customer.deletion_failure", customerName);
        }
        Long opmCustomerId = null;
        // Matching is by exact name; if several OpManager customers share the name, the ID chosen
        // depends on HashMap iteration order.
        for (Map.Entry<Long, String> entry : customerIds.entrySet()) {
            if (entry.getValue().equals(customerName)) {
                opmCustomerId = entry.getKey();
                break;
            }
        }
        
        try {
			// If no name matched, opmCustomerId is null and Properties.put throws
			// NullPointerException; the catch logs it, the OpManager delete is skipped and the
			// request still succeeds.
			properties.put("CustomerID", opmCustomerId);
			Object opmResponse = restAPI.execute(opmProductId, "DELETE_CUSTOMER", properties, new java.util.Properties());
			logger.log(Level.INFO, "Opm Delete Customer API response - {0}", opmResponse.toString());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception when deleting the Customer in Sub Product OPM. Error - {0}", e.getLocalizedMessage());
		}
		RMMListenerUtil.updateCountToRMM(true);
        // The entity is the parent product's delete reply, whatever the OpManager delete did.
        return Response.status(Response.Status.OK).entity(((JSONObject) dcResponse).toMap()).build();
    }
}
