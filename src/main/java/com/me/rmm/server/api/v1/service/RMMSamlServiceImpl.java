/*
 * Forwards SAML single sign-on admin actions to REST APIs of the parent product and relays the
 * answers. Most methods follow one pattern. They resolve an API id by name under the parent
 * product id, execute the call and compare apiResponseCheck with "Success", ignoring case. A match
 * gives 200 with the raw reply text. Any other reply gives 406 Not Acceptable with the same text.
 * An exception inside the call is logged and replaced by an RMMException with status 500 and code
 * 1117000. isDuplicateEmailPresent returns a Hashtable of booleans instead. rmmSaveSamlSettings
 * first requires secure-only communication, then posts the settings and returns the reply as a
 * Map. Every method builds its own RestAPI, so only the logger is shared.
 */
package com.me.rmm.server.api.v1.service;

import com.me.ems.onpremise.server.core.EnforceSecurePortUtil;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMSamlService;
import com.me.rmm.util.CommonUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class RMMSamlServiceImpl  implements RMMSamlService {
	/**
	 * Shares the "RMMLogger" name, so these messages go to the same logger as the other RMM
	 * services.
	 */
	private static Logger logger = Logger.getLogger("RMMLogger");

	/**
	 * Sends no path parameters and an empty body, with the headers configured for the API.
	 */
	@Override
	public Response getServiceProviderInfo() throws RMMException {
		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DC getServiceProviderInfo API");
		Object dcResponse;
		try {
			//set the required properties and calling the DC API 
			Long apiId = RestAPIUtil.getAPIId(parentProductId, "GET_SAML_SERVICEPROVIDER");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			dcResponse = restAPI.execute(parentProductId, apiId, null, new Properties(), headers, false);
			boolean isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			if(isSuccess){
				return Response.ok().entity(dcResponse.toString()).build();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DC API for getting ServiceProviderInfo. Error -  {0}", e.getLocalizedMessage());
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117000","rmm.admin.saml.internal_error");
		}
		// Reached only when the check is not "Success". dcResponse is always assigned here,
		// because every path that skips the assignment leaves through the catch.
		return Response.status(Response.Status.NOT_ACCEPTABLE).entity(dcResponse.toString()).build();
	}

	@Override
	public Response getSPCertificate() throws RMMException {
		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DC getSPCertificate API");
		Object dcResponse;
		try {
			Long apiId = RestAPIUtil.getAPIId(parentProductId, "GET_SAML_SP_CERTIFICATE");
			// Unlike most calls here, this sends an empty Properties as headers instead of the
			// configured API headers.
			dcResponse = restAPI.execute(parentProductId, apiId, null, new Properties(), new Properties(), false);
			boolean isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			if(isSuccess){
				return Response.ok().entity(dcResponse.toString()).build();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DC API for getting SPCertificate. Error -  {0}", e.getLocalizedMessage());
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117000","rmm.admin.saml.internal_error");
		}
		return Response.status(Response.Status.NOT_ACCEPTABLE).entity(dcResponse.toString()).build();
	}

	@Override
	public Response getMetadata() throws RMMException {
		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DC getMetadata API");
		Object dcResponse;
		try {
			Long apiId = RestAPIUtil.getAPIId(parentProductId, "GET_SAML_SP_METADATA");
			// Like getSPCertificate, this passes empty headers. The reply text is returned
			// unchanged on success.
			dcResponse = restAPI.execute(parentProductId, apiId, null, new Properties(), new Properties(), false);
			boolean isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			if(isSuccess){
				return Response.ok().entity(dcResponse.toString()).build();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DC API for getting SP_Metadata. Error -  {0}", e.getLocalizedMessage());
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117000","rmm.admin.saml.internal_error");
		}
		return Response.status(Response.Status.NOT_ACCEPTABLE).entity(dcResponse.toString()).build();
	}

	@Override
	public Hashtable isDuplicateEmailPresent() throws RMMException {
		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DC emailValidation API");
		// A non-success reply falls through to an empty Hashtable rather than an error.
		Hashtable<String, Boolean> response = new Hashtable<String, Boolean>();
		try {
			Long apiId = RestAPIUtil.getAPIId(parentProductId, "CHECK_DUPLICATE_EMAIL_PRESENT");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			Object dcResponse = restAPI.execute(parentProductId, apiId, null, new Properties(), headers, false);
			boolean isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			if(isSuccess){
				// Every top-level key is copied with getBoolean. Example: {"x":true} becomes
				// {x=true}. A value that getBoolean cannot read as a boolean throws JSONException,
				// and a reply that is not a JSONObject throws ClassCastException. Both become the
				// 500 error.
				Iterator<String> keys = ((JSONObject)dcResponse).keys(); 
				while( keys.hasNext() ){
			        String key = keys.next();
			        Boolean value = ((JSONObject)dcResponse).getBoolean(key);
			        response.put(key,value);
			    }
				return response;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DC API for getting isDuplicateEmailPresent. Error -  {0}", e.getLocalizedMessage());
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117000","rmm.admin.saml.internal_error");
		}
		return new Hashtable<String, Boolean>();
	}

	@Override
	public Response getIdentityProviderInfo() throws RMMException {
		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DC getIdentityProvider API");
		Object dcResponse;
		try {
			Long apiId = RestAPIUtil.getAPIId(parentProductId, "GET_IDENTITY_PROVIDER_INFO");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			// Same pattern as getServiceProviderInfo, with the configured headers and no path
			// parameters.
			dcResponse = restAPI.execute(parentProductId, apiId, null, new Properties(), headers, false);
			boolean isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			if(isSuccess){
				return Response.ok().entity(dcResponse.toString()).build();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DC API for getting IdentityProviderInfo. Error -  {0}", e.getLocalizedMessage());
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117000","rmm.admin.saml.internal_error");
		}
		return Response.status(Response.Status.NOT_ACCEPTABLE).entity(dcResponse.toString()).build();
	}

	@Override
	public Response fqdnChangeClose() throws RMMException {
		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DC fqdnChangeClose API");
		Object dcResponse;
		try {
			Long apiId = RestAPIUtil.getAPIId(parentProductId, "FQDN_CHANGE_CLOSE");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			// Uses the five-argument execute form, with an empty body and no path parameter
			// argument.
			dcResponse = restAPI.execute(parentProductId, apiId,new Properties(), headers, false);
			boolean isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			restAPI.getResponseObject();
			// An empty-string reply also counts as success and gives 200 with an empty body.
			if(isSuccess || dcResponse.equals("")){
				return Response.ok().entity(dcResponse.toString()).build();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DC API for getting IdentityProviderInfo. Error -  {0}", e.getLocalizedMessage());
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117000","rmm.admin.saml.internal_error");
		}
		return Response.status(Response.Status.NOT_ACCEPTABLE).entity(dcResponse.toString()).build();
	}

	@Override
	public Response update(HttpServletRequest request) throws RMMException {
		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DC setStatus API");
		Object dcResponse;
		// Both ID and enable are required. A missing one throws code 1112011 before any remote
		// call. Because this check is outside the try, it is not turned into the 500 error.
		if (request.getParameter("ID") == null || request.getParameter("enable") == null) {
			throw new RMMException("1112011");
		}
		try {
			Long apiId = RestAPIUtil.getAPIId(parentProductId, "SAML_SET_STATUS");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			Properties params = new Properties();
			// The values are forwarded as the raw request strings, with no parsing or validation.
			params.put("ID", request.getParameter("ID"));
			params.put("enable", request.getParameter("enable"));
			dcResponse = restAPI.execute(parentProductId, apiId, true, params, headers, false);
			boolean isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			if(isSuccess){
				return Response.ok().entity(dcResponse.toString()).build();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DC API for updating setStatus. Error -  {0}", e.getLocalizedMessage());
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117000","rmm.admin.saml.internal_error");
		}
		return Response.status(Response.Status.NOT_ACCEPTABLE).entity(dcResponse.toString()).build();
	}

	@Override
	public Response delete(HttpServletRequest request) throws RMMException {
		RestAPI restAPI = new RestAPI();
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		logger.log(Level.INFO, "Calling DC delete IDP API");
		Object dcResponse;
		try {
			Long apiId = RestAPIUtil.getAPIId(parentProductId, "DELETE_SAML_IDP");
			Properties headers = RestAPIUtil.getAPIHeaders(apiId);
			Properties reqParams = new Properties();
			// ID is not checked first. If it is absent, getParameter returns null, Properties.put
			// throws a NullPointerException, and the catch turns it into the 500 error.
			reqParams.put("ID", request.getParameter("ID"));
			dcResponse = restAPI.execute(parentProductId, apiId, true,reqParams, headers, false);
			boolean isSuccess = RmmApiErrorHandling.apiResponseCheck(parentProductId, dcResponse).equalsIgnoreCase("Success");
			// As in fqdnChangeClose, an empty-string reply is treated as success.
			if(isSuccess || dcResponse.equals("")){
				return Response.ok().entity(dcResponse.toString()).build();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occurred when calling DC API for Deleting IdentityProvider. Error -  {0}", e.getLocalizedMessage());
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117000","rmm.admin.saml.internal_error");
		}
		return Response.status(Response.Status.NOT_ACCEPTABLE).entity(dcResponse.toString()).build();
	}


	@Override
	public Map<String, Object> rmmSaveSamlSettings(
			HttpServletRequest request, Map samlDetails) throws RMMException {
		Long parentProductId = AdsCommonUtilExtn.getParentProductId();
		try {
			// if ssl configuration is edited without server restart
			Boolean isHTTPSRestartRequired = Boolean.parseBoolean(System.getProperty("showInsecureCommRestartMsg"));
			// The order sets precedence. If insecure communication is still allowed, the result is
			// 400 with code 1117002, whatever the restart flag says. Code 1117001 is raised only
			// once secure-only communication is in force but a restart is pending.
			if(!EnforceSecurePortUtil.isInsecureCommDisabled())
				throw new RMMException(Response.Status.BAD_REQUEST,"1117002","rmm.admin.https_required");
			else if(isHTTPSRestartRequired)
				throw new RMMException(Response.Status.BAD_REQUEST,"1117001","rmm.admin.https_restart");

			logger.log(Level.INFO, "Calling DC SaveSamlSettings API");
			RestAPI restAPI = new RestAPI();
			// post the SAML details as form data to DC SaveSamlSettings API
			Properties reqParams = new Properties();
			// Every entry of samlDetails is copied as form data. A null key or value makes putAll
			// throw, and that ends in the 500 error.
			reqParams.putAll(samlDetails);

			Long apiId = RestAPIUtil.getAPIId(parentProductId, "SAVE_SAML_SETTINGS");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
			Object dcResponse = restAPI.execute(parentProductId, apiId, reqParams,headerProps,true);
			String responseCheck = RmmApiErrorHandling.apiResponseCheck(parentProductId,dcResponse);
			// Only null or an exact "Failed" is treated as failure, and any other check result
			// goes on to conversion. On failure the reply's errorMsg is used, or a default text if
			// the reply has none, and the call ends with 400 and code 1112011.
			if(responseCheck == null || responseCheck.equals("Failed")){
				JSONObject jsonObject = ((JSONObject) dcResponse);
				logger.log(Level.SEVERE,"Error in SAML update :: {0}", jsonObject);
				if(jsonObject.has("referenceURI")){
					throw new RMMException(Response.Status.BAD_REQUEST,"1112011",  jsonObject.optString("errorMsg", "Error in saving SAML settings for the parent product"));
				}else{
					throw new RMMException(Response.Status.BAD_REQUEST,"1112011",  jsonObject.optString("errorMsg", "Error in saving SAML settings for the parent product"));
				}
			}
			return CommonUtil.jsonObjectToMap((JSONObject) dcResponse);
		} catch (RMMException e) {
			throw e;
		} catch (Exception e) {
			// Other exceptions are logged with the parent product's name and the stack trace, then
			// reported as 500 with code 1117000.
			logger.log(Level.SEVERE, "Error in saving SAML settings for product :: " + AdsCommonUtilExtn.getProductName(parentProductId), e);
			throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117000","rmm.admin.saml.internal_error");
		}
	}




}
