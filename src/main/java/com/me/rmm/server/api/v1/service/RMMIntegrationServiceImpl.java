/*
 * Sends SDP integration settings to the parent product over REST and maps every failure to an
 * RMMException carrying an HTTP status. Each remote call resolves the parent product id, looks up
 * an API id by name and sends the request through RestAPI. Each write then passes the reply to
 * checkResponse, which throws on error replies, on timeouts and on any reply that is not a
 * JSONObject. The three methods that change settings call RmmDbSyncUtil.dbSyncWithSubscribers in a
 * finally block, so the sync runs whether the call succeeds or fails. getAppFeatureSettings, which
 * only reads, does not.
 */
package com.me.rmm.server.api.v1.service;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.common.util.RmmDbSyncUtil;
import com.me.rmm.dc.DcApiErrorHandling;
import com.me.rmm.server.api.v1.factory.RMMIntegrationService;
import com.me.rmm.util.settings.RMMSettingsUtil;

import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class RMMIntegrationServiceImpl implements RMMIntegrationService {

    private static Logger logger = Logger.getLogger("RMMLogger");

    @Override
    public Map<String, Object> updateApplicationSettings(Map postData) throws RMMException {
        try {
                /*Validating the SDP server connectivity*/
            String result = SDPHostNameValidator.SDPSSLValidation(postData);
            if (!result.equalsIgnoreCase("valid")) {
                // The results invalid and Certificate Reloaded map to 412 with the SSL message.
                // Any other result that is not valid maps to 400 with the connection message.
                if (result.equalsIgnoreCase("invalid") || result.equalsIgnoreCase("Certificate Reloaded")) {
                    throw new RMMException(Response.Status.PRECONDITION_FAILED, "1117201", "desktopcentral.admin.helpdeskserver.sslvalidation");
                }
                    throw new RMMException(Response.Status.BAD_REQUEST, "1117201", "desktopcentral.webclient.admin.HelpDeskServerSettingsAction.Could_Not_Establish_Connection");
            }
                Long parentProductId = AdsCommonUtilExtn.getParentProductId();
                Properties reqParams = new Properties();
                // The posted settings are sent as the request parameters, unchanged.
                reqParams.putAll(postData);
                RestAPI restAPI = new RestAPI();
                Long apiId = RestAPIUtil.getAPIId(parentProductId, "VALIDATE_SDP_MSP");
                Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                Object response = restAPI.execute(parentProductId, apiId, reqParams, headerProps, true);

                // checkResponse throws unless the reply is a JSONObject, so the cast below is only
                // reached for a JSONObject.
                checkResponse(response);

                return ((JSONObject) response).toMap();

        } catch (APIException e) {
            logger.log(Level.SEVERE, "Error resetting integration settings", e);
            // An APIException becomes 400, carrying its own message.
            throw new RMMException(Response.Status.BAD_REQUEST, "1117201", e.getErrorMsg());
        } catch (RMMException e) {
            // RMMExceptions from the validation or from checkResponse are rethrown with the same
            // status and message, so 412, 400 and 504 reach the caller.
            logger.log(Level.SEVERE, "Error updating UEM-SDP integration application settings", e);
            throw new RMMException(e.getHttpStatus(), "1117201", e.getErrorMsg());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error updating UEM-SDP integration application settings", e);
            // Anything else becomes 500 with a generic message.
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117201", "rmm.admin.sdp.api_internal_error");
        } finally {
            // Runs on every exit path, after the return value or the exception has been built.
            RmmDbSyncUtil.dbSyncWithSubscribers();
        }
    }

    @Override
    public JSONObject getAppFeatureSettings() throws RMMException {
        try {
            Long parentProductId = AdsCommonUtilExtn.getParentProductId();
            RestAPI restAPI = new RestAPI();
            Long apiId = RestAPIUtil.getAPIId(parentProductId, "GET_SDP_FEATURES");
            Object uemResponse = restAPI.execute(parentProductId, apiId, new Properties(), new Properties());
            if(RmmApiErrorHandling.apiResponseCheck(parentProductId, uemResponse) != "Success") {
                // On a reply that is not a success, the error message is logged and the reply is
                // handed to DcApiErrorHandling.throwAPIException. An APIException from there
                // becomes 400 below.
                logger.log(Level.SEVERE, ((JSONObject) uemResponse).getString("errorMsg"));
                DcApiErrorHandling.throwAPIException(uemResponse);
            }

            // The result puts the parent product's features under uemFeatures and the locally
            // stored OPM_SDP_SETTINGS under opmFeatures. updateAppFeatureSettings reads back the
            // same two keys.
            JSONObject response = new JSONObject();
            response.put("uemFeatures", uemResponse);
            response.put("opmFeatures", RMMSettingsUtil.getSettingsAsMap("OPM_SDP_SETTINGS"));
            return response;
        } catch (APIException e) {
            logger.log(Level.SEVERE, "Error resetting integration settings", e);
            throw new RMMException(Response.Status.BAD_REQUEST, "1117201", e.getErrorMsg());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error getting application features", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117201", "rmm.admin.sdp.api_internal_error");
        }
    }

    @Override
    public String updateAppFeatureSettings(Map postData) throws RMMException {
        try {
                Map uemFeatures = (Map) postData.get("uemFeatures");
                // templateEnabled is always sent as false, overwriting the value inside the
                // caller's own uemFeatures map. A missing uemFeatures entry fails here and is
                // reported as 500.
                uemFeatures.put("templateEnabled", false);
                Long parentProductId = AdsCommonUtilExtn.getParentProductId();
                Properties reqParams = new Properties();
                reqParams.putAll(uemFeatures);
                RestAPI restAPI = new RestAPI();
                Long apiId = RestAPIUtil.getAPIId(parentProductId, "SAVE_SDP_FEATURES");
                Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                // checkResponse gets the parsed reply, so a JSON reply is checked as a JSONObject.
                String response = restAPI.execute(parentProductId, apiId, reqParams, headerProps, true).toString();
                // An empty reply skips the check and counts as success.
                if(!response.isEmpty()) {
                    checkResponse(restAPI.getResponseObject());
                }

                // The local OpManager settings are saved only after the remote save passed its
                // check, so a failed remote save leaves them unchanged.
                RMMSettingsUtil.addOrUpdateSettings("OPM_SDP_SETTINGS", (Map<String, Boolean>) postData.get("opmFeatures"));
                return response;
        } catch (APIException e) {
            logger.log(Level.SEVERE, "Error resetting integration settings", e);
            throw new RMMException(Response.Status.BAD_REQUEST, "1117201", e.getErrorMsg());
        } catch (Exception e) {
            // An RMMException from checkResponse, such as the timeout, falls into this generic
            // catch and is reported as 500, unlike in updateApplicationSettings.
            logger.log(Level.SEVERE, "Error updating App feature settings", e.getLocalizedMessage());
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117201", "rmm.admin.sdp.api_internal_error");
        } finally {
            RmmDbSyncUtil.dbSyncWithSubscribers();
        }
    }

    @Override
    public String resetAppSettings(Map postData) throws RMMException {
        // Sends the posted values to RESET_SDP_SETTINGS and returns the raw reply text. The local
        // OpManager settings are not touched.
        String response = null;
        try {
            Long parentProductId = AdsCommonUtilExtn.getParentProductId();
            Properties reqParams = new Properties();
            reqParams.putAll(postData);
            RestAPI restAPI = new RestAPI();
            Long apiId = RestAPIUtil.getAPIId(parentProductId, "RESET_SDP_SETTINGS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            response = restAPI.execute(parentProductId, apiId, reqParams, headerProps, true).toString();
            if(!response.isEmpty()) {
                checkResponse(restAPI.getResponseObject());
            }
            return response;
        } catch (APIException e) {
            logger.log(Level.SEVERE, "Error resetting integration settings", e);
            throw new RMMException(Response.Status.BAD_REQUEST, "1117201", e.getErrorMsg());
        } catch (Exception e) {
            // As in updateAppFeatureSettings, a timeout or a reply that is not JSON is reported
            // here as 500.
            logger.log(Level.SEVERE, "Error resetting integration settings", e.getLocalizedMessage());
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117201", "rmm.admin.sdp.api_internal_error");
        } finally {
            RmmDbSyncUtil.dbSyncWithSubscribers();
        }
    }

    /**
     * Only a JSONObject lacking errorCode or errorMsg passes. A JSONObject with both keys goes to
     * DcApiErrorHandling.throwAPIException, the string ConnectionTimedOut raises 504 with code
     * 1117200, and any other value raises 500.
     */
    private void checkResponse(Object response)throws Exception{
        if(response instanceof JSONObject) {
            // Both keys must be present for a JSON reply to count as an error.
            if (((JSONObject) response).has("errorCode") && ((JSONObject) response).has("errorMsg")) {
                logger.log(Level.SEVERE, ((JSONObject) response).getString("errorMsg"));
                DcApiErrorHandling.throwAPIException(response);
            }
        } else if(response.equals("ConnectionTimedOut")) {
            logger.log(Level.SEVERE, "Error updating Application settings, Timed out exception");
            throw new RMMException(Response.Status.GATEWAY_TIMEOUT, "1117200", "rmm.admin.sdp.Could_Not_Establish_Connection_MSP");
        } else {
            logger.log(Level.SEVERE, "Error updating Application settings");
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1117201", "rmm.admin.sdp.api_internal_error");
        }
    }
}
