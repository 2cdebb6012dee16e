/*
 * Forwards user account operations (add, modify, delete, contact update) to the parent product's
 * REST APIs and turns their JSON replies into JAX-RS responses. Each method looks up the API id
 * and headers by a fixed key, sends the body, and asks RmmApiErrorHandling whether the reply means
 * Success. On success the local data is synced with subscribers, then 200 is returned with the
 * reply as a map. Any other reply is returned as 406 with the same body. An exception inside the
 * try becomes an RMMException with status 500 and a per-operation error code.
 */
package com.me.rmm.server.api.v1.service;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.onpremise.uac.api.v1.model.UserDetails;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.common.util.RmmDbSyncUtil;
import com.me.rmm.server.api.v1.factory.RMMUserAccountService;
import com.me.rmm.util.RMMFwUtil;
import com.me.rmm.util.RMMService;
import com.me.rmm.util.RMMUtil;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class RMMUacServiceImpl implements RMMUserAccountService {

	private static Logger logger = Logger.getLogger("RMMLogger");
	
	@Override
	public Response addUser(UserDetails userDetails, ContainerRequestContext containerRequestContext, HttpServletRequest httpServletRequest) throws RMMException {

		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DM Add User API");
		boolean isSuccess = false;
		Object dcResponse = null;
		
		try {

			Long apiId = RestAPIUtil.getAPIId(parentProductId, "ADD_USER");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			// The user model is converted to Properties to form the request body; creation passes
			// no path parameters.
			Properties properties = RMMUtil.deserializeJavaObjectToProperties(userDetails);

			dcResponse = restAPI.execute(parentProductId, apiId, null, properties, headers, true);
			// apiResponseCheck maps the reply to a status string; only a case-insensitive Success
			// counts, anything else falls through to the 406 response.
			isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			if (isSuccess) {
				// Sync runs before the response is built; if it throws, the catch reports 500 even
				// though the remote call already succeeded.
				RmmDbSyncUtil.dbSyncWithSubscribers();
				return Response.ok().entity(((JSONObject)dcResponse).toMap()).type("application/json").build();
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DM API for User Creation. Error -  {0}", e.getLocalizedMessage());
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1115000", "rmm.admin.uac.error_when_adding");
		}

		// Reached only when the check did not return Success; the raw reply is cast to JSONObject
		// to build the body.
		return Response.status(Response.Status.NOT_ACCEPTABLE).type("application/json").entity(((JSONObject)dcResponse).toMap()).build();
	}

	@Override
	public Response modifyUser(Long loginID, UserDetails userDetails, ContainerRequestContext containerRequestContext, HttpServletRequest httpServletRequest)
			throws RMMException {

		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DM Modify User API");
		boolean isSuccess = false;
		Object dcResponse = null;
		
		try {

			Long apiId = RestAPIUtil.getAPIId(parentProductId, "MODIFY_USER");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			Properties properties = RMMUtil.deserializeJavaObjectToProperties(userDetails);

			// addedType is dropped so it is never sent when modifying an existing user.
			if (properties.containsKey("addedType")) {
				properties.remove("addedType");
			}
			Properties pathParam = new Properties();
			// The target user is identified by the loginID path parameter rather than by the body.
			pathParam.put("loginID", loginID);
			dcResponse = restAPI.execute(parentProductId, apiId, pathParam, properties, headers, true);
			isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			if (isSuccess) {
				RmmDbSyncUtil.dbSyncWithSubscribers();
				return Response.ok().entity(((JSONObject)dcResponse).toMap()).build();
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DM API for User modification with ID - {0} :: Error -  {1}", new Object[] {loginID,e.getLocalizedMessage()} );
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1115001", "rmm.admin.uac.error_when_modifying");
		}

		return Response.status(Response.Status.NOT_ACCEPTABLE).type("application/json").entity(((JSONObject)dcResponse).toMap()).build();
	}

	@Override
	public Response deleteUser(Map<String, Object> contactDetails, Long loginID,
			ContainerRequestContext containerRequestContext, HttpServletRequest httpServletRequest)
			throws RMMException {

		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DM Delete User API");
		boolean isSuccess = false;
		Object dcResponse = null;
		
		try {

			// The default admin's login id is read before the call so the deleted id can be
			// compared with it afterwards.
			Long defaultAdminUVHLoginID = DBUtil.getUVHValue("AaaLogin:login_id:0");
			Long apiId = RestAPIUtil.getAPIId(parentProductId, "DELETE_USER");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			Properties inputMap = new Properties();
			// Properties rejects null keys and values, so a null map or any null contact value
			// throws NullPointerException here and is reported as 500.
			inputMap.putAll(contactDetails);
			Properties pathParam = new Properties();
			pathParam.put("loginID", loginID);
			
			dcResponse = restAPI.execute(parentProductId, apiId, pathParam, inputMap, headers, true);
			isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			if (isSuccess) {
				// Deleting the default admin stores a flag marking a default admin status sync as
				// needed and runs that status update before the general subscriber sync.
				if(loginID != null && loginID.equals(defaultAdminUVHLoginID)) {
					RMMFwUtil.saveOrUpdateRmmParam("IsDefaultAdminStatusSyncRequired",true);
					RMMService.defaultAdminStatusforPPM();
				}
				RmmDbSyncUtil.dbSyncWithSubscribers();
				return Response.ok().entity(((JSONObject)dcResponse).toMap()).type("application/json").build();
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DM API for User Deletion with ID - {0} :: Error -  {1}", new Object[] {loginID,e.getLocalizedMessage()});
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1115002", "rmm.admin.uac.error_when_deleting");
		}

		return Response.status(Response.Status.NOT_ACCEPTABLE).type("application/json").entity(((JSONObject)dcResponse).toMap()).build();
	}

	@Override
	public Response modifyUserContact(Long loginID, Map<String, Object> userDetails) throws RMMException {

		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DM update User Contact Details API");
		boolean isSuccess = false;
		Object dcResponse = null;
		
		try {

			Long apiId = RestAPIUtil.getAPIId(parentProductId, "UPDATE_USER_CONTACT");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			Properties inputMap = new Properties();
			// Same null rule as for deletion: a null map or null value ends in the 500 error.
			inputMap.putAll(userDetails);
			Properties pathParam = new Properties();
			pathParam.put("loginID", loginID);

			dcResponse = restAPI.execute(parentProductId, apiId, pathParam, inputMap, headers, true);
			isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			if (isSuccess) {
				RmmDbSyncUtil.dbSyncWithSubscribers();
				return Response.ok().entity(((JSONObject)dcResponse).toMap()).type("application/json").build();
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DM API for User Contact Details updation :: Error -  {0}", e.getLocalizedMessage());
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1115003", "rmm.admin.uac.error_when_contact_update");
		}

		// Reached only when the check did not return Success; the reply is returned with 406.
		return Response.status(Response.Status.NOT_ACCEPTABLE).entity(((JSONObject)dcResponse).toMap()).type("application/json").build();
	}

}
