/*
 * Builds replication-policy requests and sends them as REST calls to the parent product, scoped to
 * one customer through the X-Customer header. Adding fills any omitted schedule field with a fixed
 * default. Updating first reads the stored policy through getReplicationPolicy and fills omitted
 * fields from it, so every update depends on a successful read. Each call resolves an API id by
 * name, gets that API's headers, executes the request and turns a "Success" JSON reply into a Map.
 * Any other reply goes to throwRMMException, and an empty map is returned only if that call
 * returns normally.
 */
package com.me.rmm.server.api.v1.service;

import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.dc.DcApiErrorHandling;
import com.me.rmm.server.api.v1.factory.RMMReplicationService;
import com.me.rmm.util.CommonUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class RMMReplicationServiceImpl implements RMMReplicationService {
	/**
	 * policyName and dataTransferRate are copied straight from the caller. Properties rejects null
	 * values, so a missing one ends in a NullPointerException before any request is sent.
	 */
	@Override
	public Map addReplicationPolicy(Map replicationDetails, Long customerID) throws Exception {
		
		Properties replicationPolicyDetails = new Properties();
		replicationPolicyDetails.put("policyName", replicationDetails.get("policyName"));
		replicationPolicyDetails.put("dataTransferRate", replicationDetails.get("dataTransferRate"));   
        		 
		// Defaults depend on whether the key is present, not on its value, so a key mapped to null
		// is passed on rather than defaulted. Example: a map holding only policyName and
		// dataTransferRate yields replicationInterval "2", daysOfWeek "1,2,3,4,5,6,7",
		// windowStartTime "00:00" and windowEndTime "23:59".
		Set replicationParams = replicationDetails.keySet();
		replicationPolicyDetails.put("replicationInterval", replicationParams.contains("replicationInterval") ? replicationDetails.get("replicationInterval") : "2");
		replicationPolicyDetails.put("daysOfWeek",  replicationParams.contains("daysOfWeek") ? replicationDetails.get("daysOfWeek") : "1,2,3,4,5,6,7");
		replicationPolicyDetails.put("windowStartTime",replicationParams.contains("windowStartTime") ? replicationDetails.get("windowStartTime") : "00:00");
		replicationPolicyDetails.put("windowEndTime", replicationParams.contains("windowEndTime") ? replicationDetails.get("windowEndTime") : "23:59");
	    
		// The API id is looked up under the parent product id, while the request itself is
		// executed under the id from getProductId.
		Long apiId = RestAPIUtil.getAPIId(AdsCommonUtilExtn.getParentProductId(), "ADD_REPLICATION_POLICY");
		Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
		headerProps.put("X-Customer", customerID.toString());
		Long productId = AdsCommonUtilExtn.getProductId();
		RestAPI restAPI = new RestAPI();
		Object response = restAPI.execute(productId, apiId,replicationPolicyDetails, headerProps,true);
		// Only an exact, case-sensitive "Success" counts, and the reply is then assumed to be a
		// JSONObject.
		boolean result =RmmApiErrorHandling.apiResponseCheck(productId,response).equals("Success");
     	if (result) {
		      return CommonUtil.jsonObjectToMap((JSONObject) response);
		}else{
			DcApiErrorHandling.throwRMMException(response);
			return  new HashMap<>();
		}
	}
	/**
	 * policyName and dataTransferRate are not taken from the stored policy, so every update must
	 * supply both.
	 */
	@Override
	public Map updateReplicationPolicy(Map replicationDetails, Long policyID, Long customerID) throws Exception {     
		// The stored policy is fetched before anything is built, so a failed read throws and no
		// update is sent.
		Map replicationPolicy = getReplicationPolicy(customerID, policyID);  
		Properties replicationPolicyDetails = new Properties();			  
	    Properties pathParams = new Properties();  
	    pathParams.put("policyID", policyID);	 	    		 
		replicationPolicyDetails.put("policyName", replicationDetails.get("policyName"));
		replicationPolicyDetails.put("dataTransferRate", replicationDetails.get("dataTransferRate"));   
		  			        
		Set replicationParams = replicationDetails.keySet();
		// Example: if the caller gives only daysOfWeek "1,7", replicationInterval and both window
		// times keep the values returned by getReplicationPolicy.
		replicationPolicyDetails.put("replicationInterval", replicationParams.contains("replicationInterval") ? replicationDetails.get("replicationInterval") : replicationPolicy.get("replicationInterval"));
		replicationPolicyDetails.put("daysOfWeek",  replicationParams.contains("daysOfWeek") ? replicationDetails.get("daysOfWeek") : replicationPolicy.get("daysOfWeek"));
		replicationPolicyDetails.put("windowStartTime",replicationParams.contains("windowStartTime") ? replicationDetails.get("windowStartTime") : replicationPolicy.get("windowStartTime"));
		replicationPolicyDetails.put("windowEndTime", replicationParams.contains("windowEndTime") ? replicationDetails.get("windowEndTime") : replicationPolicy.get("windowEndTime"));

		Long apiId = RestAPIUtil.getAPIId(AdsCommonUtilExtn.getParentProductId(), "UPDATE_REPLICATION_POLICY");		
		Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
		headerProps.put("X-Customer", customerID.toString());
		Long productId = AdsCommonUtilExtn.getProductId();
		RestAPI restAPI = new RestAPI();
		// This execute form takes the policyID path parameter separately from the body properties.
		Object response = restAPI.execute(productId, apiId, pathParams,replicationPolicyDetails, headerProps,true);
		boolean result =RmmApiErrorHandling.apiResponseCheck(productId,response).equals("Success");
     	if (result) {
		      return CommonUtil.jsonObjectToMap((JSONObject) response);
		}else{
			DcApiErrorHandling.throwRMMException(response);
			return  new HashMap<>();
		}	
	}

	/**
	 * Reads one policy by id for updateReplicationPolicy, sending the id as a path parameter with
	 * an empty body. A non-success reply goes to throwRMMException.
	 */
	private Map getReplicationPolicy(Long customerID, Long policyID) throws Exception {		  
		Properties pathParams = new Properties();  
		pathParams.put("policyID", policyID);	  
		Long apiId = RestAPIUtil.getAPIId(AdsCommonUtilExtn.getParentProductId(), "GET_REPLICATION_POLICY");
		Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
		headerProps.put("X-Customer", customerID.toString());
		Long productId = AdsCommonUtilExtn.getProductId();
		RestAPI restAPI = new RestAPI();
		Object response = restAPI.execute(productId, apiId,pathParams, new Properties(),headerProps,false);
		boolean result =RmmApiErrorHandling.apiResponseCheck(productId,response).equals("Success");
     	if (result) {
		      return CommonUtil.jsonObjectToMap((JSONObject) response);
		}else{
			DcApiErrorHandling.throwRMMException(response);
			return  new HashMap<>();
		}
	}}
