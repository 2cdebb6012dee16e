/*
 * Reads and saves NAT settings across integrated products and reports Secure Gateway settings by
 * calling remote product APIs through RestAPI, with an API id looked up for each product and
 * action name. getRMMNatSettings merges every integrated product's NAT response into one map and
 * adds two flags: whether the monitoring NAT port equals the management HTTPS port, and whether a
 * forwarding server is configured. rmmSaveNatSettings accepts those same flag keys, strips them,
 * posts the rest to the parent product, and then stores the address and monitoring port in the
 * RmmNATServerInfoExt table. It then syncs subscribers and may redistribute the certificate.
 * getSecureGatewaySettings combines the parent product's gateway settings with the OpManager HTTPS
 * port.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.certificate.SSLCertificateUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerLicenseUtils;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.common.util.RmmDbSyncUtil;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.server.api.v1.factory.RMMNatSettingsService;
import com.me.rmm.util.CertificateUtil;
import com.me.rmm.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class RMMNatSettingsServiceImpl implements RMMNatSettingsService{
    private static Logger logger = Logger.getLogger("RMMLogger");
    /**
     * Queries GET_NAT_SETTINGS on each integrated product and merges the JSON objects with putAll,
     * so a key returned by several products keeps the value of the last product iterated. A
     * failing product is logged and skipped, so the result can be partial or can hold only the two
     * flags.
     */
    @Override
    public Map<Object, Object> getRMMNatSettings() {
        Map<Object, Object> responseList = new HashMap<>();
        Map<Long, Object> productIdTagNames=AdsCommonUtilExtn.getAllIntegratedProductIdTagName();
        Set<Long> productIds=productIdTagNames.keySet();
        for (Long productId : productIds){
            try{
                RestAPI restAPI = new RestAPI();
                Properties reqParams = new Properties();
                Long apiId = RestAPIUtil.getAPIId(productId, "GET_NAT_SETTINGS");
                Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
                // Only a non-empty JSONObject is merged; any response of another type is ignored.
                if (responseJSON != null && !responseJSON.toString().isEmpty() && responseJSON instanceof JSONObject ) {
                    JSONObject jsonObject = (JSONObject) responseJSON;
                    if (jsonObject.length() != 0) {
                        responseList.putAll(CommonUtil.jsonObjectToMap(jsonObject));
                    }
                }
            }
            catch (Exception e){
                logger.log(Level.SEVERE,"Error in getting NAT settings for product :: "+AdsCommonUtilExtn.getProductName(productId), e);
            }
        }
        // Only the text true, in any letter case, marks the forwarding server as configured; a
        // missing parameter counts as false.
        String fwsConfigured = SyMUtil.getSyMParameter("forwarding_server_config");
        HashMap sgsMap = new HashMap();
        // Ports are compared as text, so an Integer 443 and a String 443 still match.
        String natHttpsPort = String.valueOf(responseList.get("natHttpsPort"));
        sgsMap.put("isNatForSgsConfigured", false);
        if (responseList.containsKey("natport")) {
            String natMonPort = String.valueOf(responseList.get("natport"));
            // Equal ports, for example both 443, mark the shared-port setup that
            // rmmSaveNatSettings rebuilds when the flag comes back true. natport is then reported
            // as the product's monitoringPort, parsed from its string form.
            if (natHttpsPort.equalsIgnoreCase(natMonPort)) {
                sgsMap.put("isNatForSgsConfigured", true);
                responseList.put("natport", Integer.parseInt((String) responseList.get("monitoringPort")));
            }
        }
        if(fwsConfigured!=null && fwsConfigured.equalsIgnoreCase("true")) {
            sgsMap.put("isForwardingServerConfigured", true);
        }
        else {
            sgsMap.put("isForwardingServerConfigured", false);
        }
        // Added last so that the two flags override any keys of the same name that the products
        // returned.
        responseList.putAll(sgsMap);
        return responseList;
    }

    /**
     * Saves in three stages whose order matters: flag handling on natDetails, then the parent
     * product's SAVE_NAT_SETTINGS call, then the local monitoring row. A failure in either of the
     * first two stages throws before the local table is touched, and a failed local write throws
     * code 1112001. The request parameter is not read, and natDetails is changed in place.
     */
    @Override
    public Map<String, Object> rmmSaveNatSettings(HttpServletRequest request, Map natDetails) throws RMMException {
        logger.log(Level.INFO, "Updating RMM NAT Settings");
        Map<String,Object> returnMap = new HashMap<>();
        Long parentProductId = AdsCommonUtilExtn.getParentProductId();
        Map dcHost = new HashMap();
        Map opmHost = new HashMap();
        // Stays null unless natMonitoringHttpsPort is supplied, and in that case null is what gets
        // written to MONITORING_PORT.
        Object natMonitoringHttpsPort = null;
        String natAddress = (String)natDetails.get("natAddress");
        Object natMgmtHttpsPort = natDetails.get("natHttpsPort");
        try {
            if (natDetails.containsKey("natMonitoringHttpsPort")) {
                natMonitoringHttpsPort = natDetails.get("natMonitoringHttpsPort");
                // The shared-port flag is used only when natHttpsPort is also present. If the flag
                // is true, the monitoring port becomes the management port, but only with a
                // forwarding server license, a true fs_license_valid parameter, or an SGS trial
                // with a positive expiry period. Otherwise the save is rejected with BAD_REQUEST
                // before any remote call.
                if (natDetails.containsKey("isNatForSgsConfigured") && natDetails.containsKey("natHttpsPort")) {
                    // A value that is not a Boolean raises a cast error, which the generic handler
                    // below turns into an internal server error.
                    if ((Boolean) natDetails.get("isNatForSgsConfigured")) {
                        String fs_license_valid = SyMUtil.getSyMParameter("fs_license_valid");
                        if (RMMLicenseProvider.getInstance().isFwsEnabled() || (fs_license_valid != null && fs_license_valid.equalsIgnoreCase("true")) || (SecureGatewayServerLicenseUtils.isSGSTrialFlagEnabled() && SecureGatewayServerLicenseUtils.getSGSTrialExpiryPeriod() > 0L)) {
                            natMonitoringHttpsPort = natDetails.get("natHttpsPort");
                        } else {
                            throw new RMMException(Response.Status.BAD_REQUEST, "1112000","rmm.admin.nat.buy_sgs_addon");
                        }
                    }
                    natDetails.remove("isNatForSgsConfigured");
                }
                // The flag and the monitoring port are handled locally, so they are stripped
                // before natDetails is posted to the parent product.
                natDetails.remove("natMonitoringHttpsPort");
            }
        } catch (RMMException rmmE) {
            logger.log( Level.SEVERE, rmmE.getLocalizedMessage());
            throw rmmE;
        }catch (Exception e) {
            logger.log( Level.SEVERE, e.getLocalizedMessage());
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1112000", "Error in saving NAT settings");
    }
        // Removed whether or not a monitoring port was sent.
        natDetails.remove("isForwardingServerConfigured");
        logger.log( Level.INFO, "NAT address : {0}. Management Port : {1}. Monitoring Port : {2}", new Object[] { natAddress, natMgmtHttpsPort, natMonitoringHttpsPort });
        try {
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            reqParams.putAll(natDetails);
            Long apiId = RestAPIUtil.getAPIId(parentProductId, "SAVE_NAT_SETTINGS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            Object responseJSON = restAPI.execute(parentProductId, apiId, reqParams, headerProps, true);
            String responseCheck = RmmApiErrorHandling.apiResponseCheck(parentProductId, responseJSON);
            // A null or Failed check result rejects the save and passes on the parent's own
            // errorCode and errorMsg when present, falling back to 1112000.
            if (responseCheck == null || responseCheck.equals("Failed")) {
                JSONObject jsonObject = (JSONObject)responseJSON;
                throw new RMMException(Response.Status.BAD_REQUEST, jsonObject.optString("errorCode", "1112000"), jsonObject.optString("errorMsg", "Error in saving NAT settings for the parent product"));
            }
            returnMap = CommonUtil.jsonObjectToMap((JSONObject)responseJSON);
            dcHost.put("PROTOCOL", "https");
            dcHost.put("HOST", natAddress);
            dcHost.put("PORT", natMgmtHttpsPort);
        } catch (RMMException dcLevelE) {
            logger.log( Level.SEVERE, "Error in saving NAT settings for product :: " + AdsCommonUtilExtn.getProductName(parentProductId), dcLevelE);
            throw dcLevelE;
        } catch (Exception e) {
            logger.log( Level.SEVERE, "Error in saving NAT settings for product :: " + AdsCommonUtilExtn.getProductName(parentProductId), e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1112000", "Error in saving NAT settings");
        }
        try {
            // Read with no criteria and treated as holding at most one row: an empty result
            // inserts a new row, otherwise the first row is updated in place.
            DataObject dataObject = SyMUtil.getPersistence().get("RmmNATServerInfoExt", (Criteria)null);
            if (dataObject.isEmpty()) {
                Row rmmNATRow = new Row("RmmNATServerInfoExt");
                rmmNATRow.set("NAT_ADDRESS", natAddress);
                rmmNATRow.set("MONITORING_PORT", natMonitoringHttpsPort);
                dataObject.addRow(rmmNATRow);
                AdsCommonUtilExtn.getPersistence(new boolean[0]).add(dataObject);
            } else {
                Row rmmNATRow = dataObject.getFirstRow("RmmNATServerInfoExt");
                rmmNATRow.set("NAT_ADDRESS", natAddress);
                rmmNATRow.set("MONITORING_PORT", natMonitoringHttpsPort);
                dataObject.updateRow(rmmNATRow);
                AdsCommonUtilExtn.getPersistence(new boolean[0]).update(dataObject);
            }
            opmHost.put("PROTOCOL", "https");
            opmHost.put("HOST", natAddress);
            opmHost.put("PORT", natMonitoringHttpsPort);
        } catch (Exception e) {
            logger.log( Level.SEVERE, "Error in saving monitoring NAT port", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1112001", "Error in saving monitoring NAT port");
        } 
        // Reached only after both the remote save and the local save have succeeded.
        RmmDbSyncUtil.dbSyncWithSubscribers();
        try {
            // The certificate is distributed only when no third-party SSL certificate is
            // installed. Errors here are logged and do not fail the save, because the settings are
            // already stored.
            if (!SSLCertificateUtil.getInstance().isThirdPartySSLInstalled()) {
                logger.log( Level.INFO, "Distributing certificate to OpManager");
                CertificateUtil.distributeCertificate();
            } else {
                logger.log( Level.INFO, "No need to distributd certificate, since using third party certificate");
            }
        } catch (Exception e) {
            logger.log( Level.SEVERE, "Error in checking if third party SSL is configured", e);
        } 
        return returnMap;

    }

    /**
     * Makes two calls in sequence: SECURE_GATEWAY_SETTINGS on the parent product, then
     * GET_WEB_SERVER_PORT on the product tagged OpManager. A failure in either call ends the
     * method with an RMMException, using code 1112000 for the parent and 1112001 by default for
     * the child.
     */
    @Override
    public Map getSecureGatewaySettings() throws RMMException {
        Map<Object, List> responseList = new HashMap<>();
        Long parentProductId=AdsCommonUtilExtn.getParentProductId();
        try{
            RestAPI restAPI=new RestAPI();
            Properties reqParams=new Properties();
            Long apiId = RestAPIUtil.getAPIId(parentProductId, "SECURE_GATEWAY_SETTINGS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            Object responseJSON = restAPI.execute(parentProductId, apiId, reqParams, headerProps,false);
            String responseCheck=RmmApiErrorHandling.apiResponseCheck(parentProductId,responseJSON);
            if (responseCheck==null || responseCheck.equals("Failed")){
                JSONObject jsonObject = (JSONObject) responseJSON;
                throw new RMMException(Response.Status.BAD_REQUEST, jsonObject.optString("errorCode", "1112000"), jsonObject.optString("errorMsg", "Error in getting SGS details for the parent product"));
            }
            responseList.putAll(CommonUtil.jsonObjectToMap((JSONObject) responseJSON));

			Long OPMProductID = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
			// This execute overload takes only the API id and parameters, so the response is read
			// back from the RestAPI instance rather than taken from a return value.
			restAPI.execute(RestAPIUtil.getAPIId(OPMProductID, "GET_WEB_SERVER_PORT"), new Properties());
            responseJSON = restAPI.getResponseObject();
            responseCheck=RmmApiErrorHandling.apiResponseCheck(OPMProductID,responseJSON);
            if (responseCheck==null || responseCheck.equals("Failed")){
                JSONObject jsonObject = (JSONObject) responseJSON;
                throw new RMMException(Response.Status.BAD_REQUEST, jsonObject.optString("errorCode", "1112001"), jsonObject.optString("errorMsg", "Error in getting SGS details for the child product"));
            }
			Object port = null;
			// port stays null if the response is not a JSONObject, and it is then attached as
			// null.
			if (responseJSON instanceof JSONObject) {
				port = ((JSONObject) responseJSON).get("httpsPort");
			} 
			if (responseList.containsKey("serverProperties")) {// Adding the child server port detail along with parent in SGS result
				HashMap portMap = new HashMap();
				portMap.put("portName", "monitoringPort");
				portMap.put("port", port);
				List portList = new ArrayList();
				portList.add(portMap);
                // The cast expects the nested serverProperties value to be a HashMap. customPorts
                // is set inside it, so it appears within serverProperties in the returned map and
                // replaces any customPorts the parent sent.
                HashMap serverProps = (HashMap) responseList.get("serverProperties");
                serverProps.put("customPorts", portList);
            }
            return responseList;
        } catch (RMMException rmmE) {
            logger.log( Level.SEVERE,rmmE.getLocalizedMessage());
            throw rmmE;
        } catch (Exception e) {
            logger.log( Level.SEVERE,"Error in getting Secure Gateway settings for product :: "+AdsCommonUtilExtn.getProductName(parentProductId),e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1112000", "Error in getting SGS details for product");
        }
    }



}
