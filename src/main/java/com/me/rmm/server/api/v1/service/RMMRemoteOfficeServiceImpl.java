/*
 * Serves remote-office requests by forwarding each one to the parent product's REST API through
 * RestAPI, with the API id and headers looked up by API name and the customer sent in an
 * X-Customer header. Each response goes through RmmApiErrorHandling.apiResponseCheck, and a failed
 * check is turned into an RMMException built from the response by DcApiErrorHandling. Any other
 * exception is replaced by an RMMException carrying a fixed code for that operation. Create and
 * update then sync the per-product remote-office records and subscribers, and update and delete
 * refresh the managed device count. Summary and probe lookups reuse getRemoteOfficeDetails, and
 * the probe and endpoint methods query a second product found by tag name.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.common.util.RmmDbSyncUtil;
import com.me.rmm.dc.DcApiErrorHandling;
import com.me.rmm.listener.RMMListenerUtil;
import com.me.rmm.server.api.v1.factory.RMMRemoteOfficeService;
import com.me.rmm.server.metracker.MERMMTrackerUtil;
import com.me.rmm.server.util.RMMRemoteOfficeConstants;
import com.me.rmm.util.CommonUtil;
import com.me.rmm.util.DBUtil;
import com.me.rmm.util.ECUtil;
import com.me.rmm.util.RMMFwUtil;
import com.me.rmm.util.RMMUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every method builds its own RestAPI and Properties, so calls share only
 * the static logger and whatever the static utilities keep.
 */
public class RMMRemoteOfficeServiceImpl implements RMMRemoteOfficeService {
    
    private static Logger logger =  Logger.getLogger("RMMLogger");

    /**
     * Reads one remote office via the parent product's GET_REMOTE_OFFICE API, with the id as a
     * path parameter and no request parameters. It returns the response converted to a Map, with
     * an empty proxy username dropped and the local probe-server flag added.
     */
    @Override
    public Response getRemoteOfficeDetails(Long remoteOfficeID,String dcCustomerID) throws RMMException {
        Long parentProductId = AdsCommonUtilExtn.getParentProductId(); // DC Server
        Map returnMap;
        try {
            RestAPI restAPI = new RestAPI();
            Properties pathParams = new Properties();
            pathParams.put("remoteOfficeID", remoteOfficeID);
            Long apiId = RestAPIUtil.getAPIId(parentProductId, "GET_REMOTE_OFFICE");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            headerProps.put("X-Customer", dcCustomerID);

            Object responseJSON = restAPI.execute(parentProductId,apiId,pathParams,new Properties(),headerProps,false);

            String responseCheck =RmmApiErrorHandling.apiResponseCheck(parentProductId, responseJSON);
            // Only a null or "Failed" check result is treated as an error here; any other value
            // lets the response through.
            if(responseCheck==null || responseCheck.equals("Failed")) {
                logger.log(Level.INFO,"Remote Office Details ::: API Response - {0}",responseJSON);
                DcApiErrorHandling.throwRMMException(responseJSON);
            }
            // The cast assumes a JSONObject body; any other type throws ClassCastException, which
            // the generic catch reports as "1114002".
            returnMap = ((JSONObject) responseJSON).toMap();

            // JSONObject.toMap turns nested objects into Maps, which is why proxyDetails can be
            // cast to Map; an empty proxyUsername is removed, while a null or non-empty one is
            // left as it is.
            if(returnMap.containsKey("proxyDetails")) {
                Map proxyDetails = (Map) returnMap.get("proxyDetails");
                String proxyUsername = (String) proxyDetails.get("proxyUsername");
                if(proxyUsername != null && proxyUsername.isEmpty()) {
                    proxyDetails.remove("proxyUsername");
                }
            }

            //ProbeServer
            Boolean isProbeServerEnabled = RMMUtil.isRemoteOfficeAvailableForProduct("OpManager", remoteOfficeID);
            // The probe-server flag comes from the local per-product remote-office records, not
            // from the parent product's response.
            returnMap.put("isProbeServerEnabled", isProbeServerEnabled);
            
        }catch (RMMException dce) {
            logger.log(java.util.logging.Level.SEVERE,"Error in getting remote office details for product :: " +
                    AdsCommonUtilExtn.getProductName(parentProductId), dce);
            throw dce;
        }catch(Exception e) {
            logger.log(java.util.logging.Level.SEVERE,"Internal Error in getting remote office details for product :: " + AdsCommonUtilExtn.getProductName(parentProductId),e);
            throw new RMMException("1114002");
        }
        return Response.status(javax.ws.rs.core.Response.Status.OK).entity(returnMap).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Creates a remote office on the parent product, then records which products the new office is
     * enabled for, using the id the response returns. It also syncs subscribers and records the
     * first-creation startup property, but only after all earlier steps succeed.
     */
    @Override
    public Response createRemoteOffice(String dcCustomerID, Map remoteOfficeDetails) throws RMMException {
        Long parentProductId = AdsCommonUtilExtn.getParentProductId(); // DC Server
        Map<String,Object> returnMap;
        try {
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            reqParams.putAll(remoteOfficeDetails);
            reqParams.remove("isProbeServerEnabled"); // Not sent to the DC server
            Long apiId = RestAPIUtil.getAPIId(parentProductId, "ADD_REMOTE_OFFICE");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            headerProps.put("X-Customer", dcCustomerID);

            // This overload takes no path parameters; the copied details are the request
            // parameters.
            Object responseJSON = restAPI.execute(parentProductId, apiId, reqParams,headerProps, true);

            String responseCheck =RmmApiErrorHandling.apiResponseCheck(parentProductId, responseJSON);
            // Unlike the other methods, only an exact "Success" passes here; a null check result
            // throws NullPointerException, which the generic catch turns into "1114003".
            if(!responseCheck.equals("Success")) {
                logger.log(Level.SEVERE,"Create Remote Office ::: API Response - {0}",responseJSON);
                DcApiErrorHandling.throwRMMException(responseJSON);
            }
            // The id comes back as a string and is parsed; a non-numeric value throws
            // NumberFormatException, reported as "1114003".
            Long remoteOfficeID = Long.parseLong((((JSONObject) responseJSON).getString("remoteOfficeID")));
            if(remoteOfficeID!=null) {
                // Receives the caller's original map, which still holds isProbeServerEnabled,
                // unlike the copy sent to the parent product.
                RMMUtil.addOrDeleteRemoteOfficesForProducts(remoteOfficeID, remoteOfficeDetails);
            }
            returnMap = ((JSONObject) responseJSON).toMap();
            // Read after the product records were updated just above, so the flag reflects this
            // create request.
            returnMap.put("isProbeServerEnabled",RMMUtil.isRemoteOfficeAvailableForProduct("OpManager",remoteOfficeID));
            RmmDbSyncUtil.dbSyncWithSubscribers();
            MERMMTrackerUtil.updateStartUpProps("FirstROCreationTime");
        }catch (RMMException ex){
            logger.log(java.util.logging.Level.SEVERE,"Error in creating remote office for product :: " + AdsCommonUtilExtn.getProductName(parentProductId),ex);
            throw ex;
        }catch(Exception e) {
            logger.log(java.util.logging.Level.SEVERE,"Internal Error in creating remote office for product :: " + AdsCommonUtilExtn.getProductName(parentProductId),e);
            throw new RMMException("1114003");
        }
        return Response.status(javax.ws.rs.core.Response.Status.OK).entity(returnMap).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Updates a remote office on the parent product with the id as a path parameter and the
     * details as request parameters, then reapplies the per-product records from the same details.
     */
    @Override
    public Response updateRemoteOffice(String dcCustomerID, Long remoteOfficeID, Map remoteOfficeDetails) throws RMMException {
        Long parentProductId = AdsCommonUtilExtn.getParentProductId(); // DC Server
        Map<String, Object> returnMap;
        try {
            RestAPI restAPI = new RestAPI();
            Properties  pathParams = new Properties();
            pathParams.put("remoteOfficeID", remoteOfficeID);
            Properties reqParams = new Properties();
            reqParams.putAll(remoteOfficeDetails);
            reqParams.remove("isProbeServerEnabled"); // Not sent to the DC server

            Long apiId = RestAPIUtil.getAPIId(parentProductId, "UPDATE_REMOTE_OFFICE");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            headerProps.put("X-Customer", dcCustomerID);

            Object responseJSON = restAPI.execute(parentProductId, apiId, pathParams, reqParams, headerProps, true);

            // Logged before the check, so both successful and failed update responses appear in
            // the log.
            logger.log(Level.INFO, "Update Remote Office Details ::: API Response - {0}",responseJSON);

            String responseCheck = RmmApiErrorHandling.apiResponseCheck(parentProductId, responseJSON);
            if(responseCheck==null || responseCheck.equals("Failed") ){
                DcApiErrorHandling.throwRMMException(responseJSON);
            }
            returnMap = ((JSONObject) responseJSON).toMap();

            //Probe related
            RMMUtil.addOrDeleteRemoteOfficesForProducts(remoteOfficeID,remoteOfficeDetails);
            returnMap.put("isProbeServerEnabled",RMMUtil.isRemoteOfficeAvailableForProduct("OpManager",remoteOfficeID));
            RmmDbSyncUtil.dbSyncWithSubscribers();
        }catch (RMMException dce) {
            logger.log(java.util.logging.Level.SEVERE,"Error in updating remote office for product :: "
                    +AdsCommonUtilExtn.getProductName(parentProductId),dce);
            throw dce;
        }catch(Exception e) {
            logger.log(java.util.logging.Level.SEVERE,"Internal Error in updating remote office for product :: "+AdsCommonUtilExtn.getProductName(parentProductId),e);
            throw new RMMException("1114004");
        }
        // Placed after the try block, so the managed device count is refreshed only when the
        // update and its local steps all succeeded.
        logger.log(Level.SEVERE,"Updating Managed Device Count in RMM");
        RMMListenerUtil.updateCountToRMM();
        return Response.status(javax.ws.rs.core.Response.Status.OK).entity(returnMap).type(MediaType.APPLICATION_JSON).build();

    }

    /**
     * Deletes a remote office on the parent product by path id and returns the converted response;
     * failures map to "1114005".
     */
    @Override
    public Response deleteRemoteOffice(String dcCustomerID, Long remoteOfficeID) throws RMMException {
        Long parentProductId = AdsCommonUtilExtn.getParentProductId(); // DC Server
        Map<String,Object> returnMap;
        try {
            RestAPI restAPI = new RestAPI();
            Properties pathParams = new Properties();
            pathParams.put("remoteOfficeID", remoteOfficeID);
            Long apiId = RestAPIUtil.getAPIId(parentProductId, "DELETE_REMOTE_OFFICE");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            headerProps.put("X-Customer", dcCustomerID);

            Object responseJSON = restAPI.execute(parentProductId, apiId, pathParams, new Properties(), headerProps, false);
            logger.log(Level.INFO, "Delete Remote Office ::: API Response - {0}", responseJSON);
            String responseCheck =RmmApiErrorHandling.apiResponseCheck(parentProductId,responseJSON);
            if(responseCheck==null || responseCheck.equals("Failed")) {
                DcApiErrorHandling.throwRMMException(responseJSON);
            }
            returnMap = ((JSONObject) responseJSON).toMap();
        }catch (RMMException dce){
            logger.log(java.util.logging.Level.SEVERE,"Error in deleting remote office for product :: "+AdsCommonUtilExtn.getProductName(parentProductId),dce);
            throw dce;
        }catch(Exception e) {
            logger.log(java.util.logging.Level.SEVERE,"Internal Error in deleting remote office for product :: "+AdsCommonUtilExtn.getProductName(parentProductId),e);
            throw new RMMException("1114005");
        }
        // The device count is refreshed only after a successful delete, since every failure above
        // has already thrown.
        logger.log(Level.SEVERE,"Updating Managed Device Count in RMM");
        RMMListenerUtil.updateCountToRMM();
        return Response.status(javax.ws.rs.core.Response.Status.OK).entity(returnMap).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Builds a summary in two phases with separate error codes: customer lookup plus details from
     * getRemoteOfficeDetails, then Linux settings, the probe flag and the managed computer count.
     * Errors in the first phase surface as "1114001" or "1114002", and those in the second as a
     * 500 with "1114000".
     */
    @Override
    public Response getRemoteOfficeSummary(Long remoteOfficeID, String customerID) throws RMMException {
        Map returnMap = new HashMap<>();
        RestAPI restAPI = new RestAPI();
        Long dcProductCode = AdsCommonUtilExtn.getParentProductId();
        String customerName = null;
        try {
            // customerID must be numeric; a value like "abc" throws NumberFormatException and ends
            // as "1114002".
            Properties customerInfo = CustomerInfoUtil.getInstance().getCustomerInfo(Long.parseLong(customerID));
            if (customerInfo.size() == 0) {
                logger.log(Level.SEVERE,"Customer Info is empty");
                // An empty customer record is reported as BAD_REQUEST instead of the generic
                // internal error.
                throw new RMMException(Response.Status.BAD_REQUEST, "1114001",
                        I18N.getMsg("rmm.admin.remoteoffice.error_in_getting_ro_by_cust_id", new Object[0]));
            }
            customerName = (String) customerInfo.get("CUSTOMER_NAME");
            returnMap.put("customerID", customerID);
            returnMap.put("customerName", customerName);
            // The summary keys are merged after customerID and customerName, so a summary key with
            // either name would replace it.
            returnMap.putAll(ECUtil.getRoSummaryFromDcResponse((Map) getRemoteOfficeDetails(remoteOfficeID, customerID).getEntity()));
        }catch (RMMException e) {
            throw e;
        }catch(Exception e) {
            throw new RMMException("1114002");
        }
        try{
            Long apiId = RestAPIUtil.getAPIId(dcProductCode, "CUSTOMER_LINUX_SETTINGS");
            Properties headerParams = RestAPIUtil.getAPIHeaders(apiId);
            headerParams.put("X-Customer", customerID);
            Object response  = restAPI.execute( dcProductCode,apiId, null, headerParams );
            // Anything but "Success" leaves Linux marked as not enabled; a null check result
            // throws NullPointerException and ends as "1114000".
            boolean responseCheck = RmmApiErrorHandling.apiResponseCheck(dcProductCode, response).equals("Success");
            if(responseCheck) {
                JSONObject linuxSettings = (JSONObject) response;
                boolean islinuxEnabled = linuxSettings.optBoolean("isLinuxSettingsConfigured",false);
                returnMap.put("islinuxEnabled", islinuxEnabled);
            }else{
                returnMap.put("islinuxEnabled", false);
            }

            //ProbeServer
            Boolean isProbeServerEnabled = RMMUtil.isRemoteOfficeAvailableForProduct("OpManager", remoteOfficeID);
            returnMap.put("isProbeServerEnabled", isProbeServerEnabled);

            Properties pathParams = new Properties();
            pathParams.put("remoteOfficeID", remoteOfficeID);
            apiId = RestAPIUtil.getAPIId(dcProductCode, "GET_REMOTE_OFFICE");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            headerProps.put("X-Customer", customerID);
            // A second GET_REMOTE_OFFICE call, made here for the managed computer count.
            Object responseJSON = restAPI.execute(dcProductCode, apiId, pathParams, new Properties(), headerProps, false);
            String apiResponseCheck = RmmApiErrorHandling.apiResponseCheck(dcProductCode, responseJSON);
            if (apiResponseCheck == null || apiResponseCheck.equals("Failed")) {
                logger.log(Level.INFO, "Remote Office Summary Details ::: API Response - {0}", responseJSON);
                DcApiErrorHandling.throwRMMException(responseJSON);
            }
            // The cast needs an integer JSON value; a missing key or another numeric type throws
            // and ends as "1114000".
            Integer managedComputerCount = (Integer) ((JSONObject) responseJSON).get("managedComputerCount");
            returnMap.put("computerDevices", managedComputerCount);
        }catch (RMMException ex){
            throw ex;
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Error in getting branch office details", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1114000",
                    I18N.getMsg("rmm.admin.remoteoffice.error_in_getting_ro_by_cust_id", new Object[0]));
        }
        return Response.status(javax.ws.rs.core.Response.Status.OK).entity(returnMap).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Looks up probe status for a remote office from the monitoring product found by tag name.
     * When the probe is still to be installed, it adds a probe-key download URL. Errors from the
     * monitoring product are only logged, so the caller then gets 200 with an empty map; errors
     * from getRemoteOfficeDetails propagate.
     */
    @Override
    public Response getProbeDetails(String scheme, Long remoteOfficeID,String dcCustomerID, Long opmCustomerID) throws RMMException{
        Map returnMap = new HashMap();
        String remoteOfficeName = null;
        String customerName = null;

        RestAPI restAPI = new RestAPI();
        HashMap roDetails = (HashMap) getRemoteOfficeDetails(remoteOfficeID,dcCustomerID).getEntity();
        remoteOfficeName = roDetails.get("remoteOfficeName").toString();
        // customerInfo is a nested Map produced by toMap in getRemoteOfficeDetails; a missing
        // customerName leaves this null and skips the lookup.
        customerName = (String) ((Map)roDetails.get("customerInfo")).get("customerName");

        if (remoteOfficeName != null && customerName != null) {
            // Probe details are fetched from the OpManager product
            Long productId =  AdsCommonUtilExtn.getProductIdByTagName("OpManager");
            // With no product for the tag, the method returns an empty map with status 200.
            if (productId != null) {
                try {
                    // The probe name is derived from the office and customer names, the same
                    // derivation getMonitoringEndpointList uses, so both address the same probe.
                    String probeUniqueName = RMMFwUtil.getProbeUniqueName(remoteOfficeName, customerName);
                    Properties params = new Properties();
                    // The single-argument URLEncoder.encode uses the platform default encoding,
                    // while the URL built below encodes with UTF-8.
                    params.put("probeName", URLEncoder.encode(probeUniqueName));
                    params.put("selCustomerID",opmCustomerID);
                    Object responseJSON = restAPI.execute(productId, "GET_REMOTE_OFFICE", params, new Properties());

                    if (responseJSON instanceof JSONObject) {
                        Map map = CommonUtil.jsonObjectToMap((JSONObject) responseJSON);
                        Map primaryMap = map.containsKey("PRIMARY")?(Map) map.get("PRIMARY"):new HashMap();
                        // primaryMap is the same object stored in map when PRIMARY exists, so the
                        // URL written into it reaches returnMap through putAll; without PRIMARY it
                        // goes into a detached empty map and is dropped.
                        if(primaryMap.containsKey("severity") && primaryMap.get("severity").equals(RMMRemoteOfficeConstants.ProbeStatus.YET_TO_INSTALL)) {
                            String productURL = getProbeKeyURL(scheme, productId);
                            // For probe name P1 and opmCustomerID 5, this appends
                            // "?probeName=P1&selCustomerID=5&regionID=-1" to the probe-key URL.
                            productURL = productURL.concat("?").concat("probeName").concat("=").concat(URLEncoder.encode(probeUniqueName, "UTF-8"));
                            // A null opmCustomerID throws here; the catch logs it and returnMap
                            // stays empty, since putAll is the last step.
                            productURL = productURL.concat("&").concat("selCustomerID").concat("=").concat(opmCustomerID.toString());
                            productURL = productURL.concat("&").concat("regionID").concat("=").concat("-1");
                            primaryMap.put("downloadProbeKeyUrl",productURL);
                        }else{
                            primaryMap.put("downloadProbeKeyUrl","--");
                        }
                        if(primaryMap.containsKey("endpointsCount")){
                            // Normalises the count to an int whether it arrived as a number or a
                            // string, e.g. "12" becomes 12; a non-numeric value throws and empties
                            // the result the same way.
                            int endpointsCount = Integer.parseInt(primaryMap.get("endpointsCount").toString());
                            primaryMap.put("endpointsCount",endpointsCount);
                        }
                        returnMap.putAll(map);
                    }
                } catch (Exception e) {
                    logger.log(Level.SEVERE,"Error in getting remote office details for productid - "+AdsCommonUtilExtn.getProductName(productId),e);
                }
            }else{
                logger.log(Level.SEVERE,"ProductID is null for tagname - OpManager");
            }
        }
        return Response.status(javax.ws.rs.core.Response.Status.OK).entity(returnMap).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Asks the monitoring product for the Linux and Windows probe download URLs. It returns 200
     * only when the check is "Success", the body is a JSONObject and both keys exist. A missing
     * key throws JSONException and falls through to the 500 response with code "1111000".
     */
    @Override
    public Response getProbeExeDownloadInfo(){
        Map map = new HashMap<>();
        Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
        Object response = null;
        try {
            logger.log(Level.INFO,"Getting Probe URL from RMM Central Monitoring Service");
            RestAPI restAPI = new RestAPI();
            restAPI.execute(productId, "SYNC_PROBE_URL",new Properties());
            // The result is read from the RestAPI instance after execute, not from execute's
            // return value.
            response = restAPI.getResponseObject();
            Boolean isValidResponse = RmmApiErrorHandling.apiResponseCheck(productId,response).equals("Success");
            if(isValidResponse && response instanceof JSONObject ){
                map.put("linux",((JSONObject) response).getString("probeDownloadUrlLinux"));
                map.put("windows",((JSONObject) response).getString("probeDownloadUrlWindows"));
                return Response.status(javax.ws.rs.core.Response.Status.OK).entity(map).build();
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Error when getting Probe URL from RMM Central monitoring Service - {0}. Response - {1}",new Object[]{e.getLocalizedMessage(),response});
        }
        map.put("errorMsg","RMM Central - Monitoring Service is down");
        map.put("errorCode","1111000");
        return Response.status(javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR).entity(map).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Returns either a List (JSON array body), a Map (JSON object body) or an empty list (no
     * product or another body type), so callers must check the type. searchKeyList must be
     * non-null and every element a String, since both are joined with commas, e.g. ["name","ip"]
     * gives "name,ip".
     */
    @Override
    public Object getMonitoringEndpointList(List searchKeyList, List searchValueList, String sortColumn, String sortOrder, Integer pageNo, Integer pageSize, Long opmCustomerID,String remoteOfficeName,String customerName) throws RMMException {
        List returnList = new ArrayList();
        RestAPI restAPI = new RestAPI();
        Properties params = new Properties();
        try {
            String searchKey = (String) searchKeyList.stream().collect(Collectors.joining(","));
            String searchValue = searchValueList == null ? "" : (String) searchValueList.stream().collect(Collectors.joining(","));
            searchKey = searchKeyList.isEmpty()?"":searchKey;
            sortColumn = sortColumn== null ?"":sortColumn;
            sortOrder = sortOrder == null?"":sortOrder;
            // Missing paging defaults to page 1 with 10 rows.
            pageNo = pageNo == null ? 1:pageNo;
            pageSize = pageSize == null ? 10: pageSize;
            Long productId =  AdsCommonUtilExtn.getProductIdByTagName("OpManager");
            if(productId == null){
                return returnList;
            }
            params.put("searchKey",searchKey);
            params.put("searchValue",searchValue);
            params.put("sortColumn",sortColumn);
            // Lowercased for the monitoring API, so "DESC" is sent as "desc".
            params.put("sortOrder",sortOrder.toLowerCase());
            params.put("pageNo",pageNo);
            params.put("pageSize",pageSize);
            if(remoteOfficeName!=null){
               // Both names arrive URL-encoded and are decoded before the probe name is derived;
               // customerName must be non-null whenever remoteOfficeName is given, or decode
               // throws and the call ends as "1114006".
               String probeUniqueName =  RMMFwUtil.getProbeUniqueName(URLDecoder.decode(remoteOfficeName,"UTF-8"),URLDecoder.decode(customerName,"UTF-8"));
               params.put("probeName",URLEncoder.encode(probeUniqueName));
            }
            // The same monitoring-product customer id is sent under both parameter names.
            params.put("CustomerID",opmCustomerID);
            params.put("selCustomerID",opmCustomerID);
            Object responseJSON = restAPI.execute(productId, "MONITORING_DEVICE_API", params, new Properties());
            if (responseJSON instanceof JSONArray) {
                returnList = CommonUtil.jsonArrayToList((JSONArray) responseJSON);
                return returnList;
            } else if (responseJSON instanceof JSONObject) {
                return CommonUtil.jsonObjectToMap((JSONObject) responseJSON);
            }
        }catch(Exception e){
            // Every failure, whether in parameter handling or the remote call, is reported as
            // "1114006".
            logger.log(Level.SEVERE, "Error in getting monitoring endpoint device API", e.getLocalizedMessage());
            throw new RMMException("1114006");
        }
        return returnList;
    }


    /**
     * Builds the probe-zip download URL from the product's stored host, port and protocol and the
     * URL of the PROBEZIP_DOWNLOAD API. scheme must be non-null. When the https port lookup fails,
     * the warning is logged and the stored http protocol and port are kept.
     */
    private String getProbeKeyURL(String scheme,Long productId) throws Exception {
        RestAPI restAPI = new RestAPI();
        Criteria productCriteria = new Criteria(new Column("ADSProductDetails", "PRODUCT_ID"), productId,QueryConstants.EQUAL);
        Integer port = (Integer) DBUtil.getColumnValue("ADSProductDetails", "PORT", productCriteria);
        String host = (String) DBUtil.getColumnValue("ADSProductDetails", "HOST", productCriteria);
        String protocol = (String) DBUtil.getColumnValue("ADSProductDetails", "PROTOCOL", productCriteria);
        if(scheme.equals("https") && protocol.equals("http")){  // Request is on https but the product is on http: fetch its https port and switch to https
            Long apiID = RestAPIUtil.getAPIId(productId, "GET_WEB_SERVER_PORT");
            try {
                restAPI.execute(apiID, new Properties());
                JSONObject resp = (JSONObject) restAPI.getResponseObject();
                protocol = "https";
                port = Integer.valueOf(resp.get("httpsPort").toString());
            }catch(Exception exception){
                logger.log(Level.WARNING, "Error getting web server port from product Monitoring Central", exception);
            }
        }
        // This criteria matches on the API name alone, without a product id filter.
        Criteria criteria = new Criteria(Column.getColumn("ADSProductAPIs","API_NAME"), "PROBEZIP_DOWNLOAD",  QueryConstants.EQUAL);
        String apiURL = (String) DBUtil.getColumnValue("ADSProductAPIs", "API_URL",criteria);
        // Passes null as the fourth constructURL argument, between the port and the API path.
        return AdsCommonUtilExtn.constructURL(protocol, host, port, null, apiURL);
    }
}
