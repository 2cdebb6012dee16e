/*
 * Keeps managed-endpoint license data current and lets callers list and delete endpoints across
 * the sub products. Count updates first store the new counts through RMMLicenseUtil or
 * RMMManagedEndpoints, then add license usage details from the shared rmmLicenseServiceImpl field.
 * Deletion splits the requested endpoints by endpointTypeID: "101" goes to the DC computer API,
 * "201" to the DC MDM API, and every other type to the OpManager API. After a delete, counts, the
 * license-limit flag and the shortfall-resolved count are refreshed. Addon listing and deletion
 * are handed to the implementation that RMMAddonsProvider returns for the addon name, and every
 * method turns any failure into an RMMException with INTERNAL_SERVER_ERROR and a numeric code.
 */
package com.me.rmm.license.api.v1.service;

import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.license.addons.provider.RMMAddonsProvider;
import com.me.rmm.license.api.v1.factory.RMMEndpointsService;
import com.me.rmm.license.core.RMMLicenseUtil;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.util.CommonUtil;
import com.me.rmm.util.RMMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMMEndpointsServiceImpl implements RMMEndpointsService {

    private static Logger logger = Logger.getLogger("RMMLogger");
    /**
     * One instance per service object, used after each count update to merge the current license
     * usage details into the returned map.
     */
    RMMLicenseServiceImpl rmmLicenseServiceImpl = new RMMLicenseServiceImpl();

    /**
     * Asks every sub product for its current count and then appends usage details. Callers never
     * receive updateStatus false: any failure, including one from the usage lookup, becomes
     * RMMException code 1116007.
     */
    @Override
    public Map updateEndpointsCountDetails() throws RMMException {
        Map response = new HashMap();
        logger.log(Level.INFO, "Going to update endpoints Count by calling sub product APIs");
        try {
            //update the endpoint count details by making a request call to all sub products
            RMMLicenseUtil.updateManagedEndpointsCount();
            response.put("updateStatus", true);
            //get the license usage details
            response.putAll(rmmLicenseServiceImpl.getLicenseUsageDetails());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating the endpoints Count ", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116007", "rmm.endpoints.error_in_updating_endpoint_count");

        }
        return response;
    }

    /**
     * Stores counts pushed for one product. managedStatus, productTag and countDetails are read
     * from detailsMap; a missing managedStatus or productTag throws NullPointerException, which
     * ends up as RMMException 1116007. Example:
     * {"managedStatus":"1","productTag":"DC","countDetails":[...]} gives managedStatus 1 and
     * endpointTypeID 0.
     */
    public Map updateEndpointsCount(Map detailsMap) throws RMMException {
        Map response = new HashMap();
        try {
            String managedStatusString = detailsMap.get("managedStatus").toString();
            String productTag = detailsMap.get("productTag").toString();
            // A missing endpointType defaults to 0, which becomes "0" and then 0L. A non-numeric
            // value throws NumberFormatException, which is converted to RMMException like any
            // other error.
            Long endpointTypeID = Long.valueOf(detailsMap.getOrDefault("endpointType", 0).toString());
            List<Map<String, Object>> deviceCountByCustomer = (List<Map<String, Object>>) detailsMap.get("countDetails");
            int managedStatus = Integer.parseInt(managedStatusString);
            // Null when the key is absent; a value that is not a String fails the cast.
            String addonName = (String) detailsMap.get("addonName");
            logger.log(Level.INFO, "Going to update endpoints Count for  product :" + productTag + "with managed status" + managedStatusString);
            // The store happens before the usage lookup so the returned usage reflects the counts
            // just written.
            RMMManagedEndpoints.updateEndpointsCount(managedStatus, productTag, addonName, deviceCountByCustomer, endpointTypeID);
            response.put("updateStatus", true);
            //get the license usage details
            response.putAll(rmmLicenseServiceImpl.getLicenseUsageDetails());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updating the endpoints Count", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116007", "rmm.endpoints.error_in_updating_endpoint_count");
        }
        return response;
    }

    /**
     * Lists OpManager endpoints through its GET_MANAGED_ENDPOINTS_DETAILS API. Each filter is sent
     * only when present. A JSONArray response yields one map per JSONObject element and skips
     * other elements. A single non-empty JSONObject yields a one-element list. A null or empty
     * body yields an empty list.
     */
    @Override
    public List getOPMManagedEndpointsDetails(Integer pageNo, Integer pageSize, String endpointTypeID, String customerID,
            String endpointDisplayName, String sortOrder) throws RMMException {
        List responseList = new ArrayList();
        try {
            String productTag = "OpManager";
            Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            // Zero is treated like null for paging, so pageNo 0 or pageSize 0 is never sent.
            if(pageNo != null && pageNo != 0){
                reqParams.put("pageNo", pageNo);
            }
            if(pageSize != null && pageSize != 0){
                reqParams.put("pageSize", pageSize);
            }
            // endpointTypeID and customerID are sent even when empty strings; only the name and
            // sort order filters skip empty values.
            if(endpointTypeID != null){
                reqParams.put("endpointTypeId", endpointTypeID);
            }
            if(customerID != null){
                reqParams.put("customerID", customerID);
            }
            if(endpointDisplayName != null && !endpointDisplayName.isEmpty()){
                reqParams.put("endpointDisplayName", endpointDisplayName);
            }
            if(sortOrder != null && !sortOrder.isEmpty()){
                reqParams.put("sortOrder", sortOrder);
            }
            
            // The sort column is always endpointDisplayName; only its direction comes from the
            // caller.
            reqParams.put("sortColumn", "endpointDisplayName");
            
            Long apiId = RestAPIUtil.getAPIId(productId, "GET_MANAGED_ENDPOINTS_DETAILS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
            // The toString check also catches a body that renders as empty text, so it yields an
            // empty list rather than a parse attempt.
            if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                if (responseJSON instanceof JSONArray) {
                    JSONArray endpointsArray = (JSONArray) responseJSON;
                    for (int i = 0; i < endpointsArray.length(); i++) {
                        Object json = endpointsArray.get(i);
                        if (json instanceof JSONObject) {
                            JSONObject jsonObj = (JSONObject) json;
                            responseList.add(CommonUtil.jsonObjectToMap(jsonObj));
                        }
                    }
                } else if (responseJSON instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) responseJSON;
                    if (jsonObject.length() != 0) {
                        responseList.add(CommonUtil.jsonObjectToMap(jsonObject));
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting the endpoints Count ", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116006", "rmm.endpoints.error_in_getting_endpoint_count");
        }
        return responseList;
    }

    /**
     * Deletes endpoints from DC, DC MDM and OpManager according to the isDeleteAll,
     * deleteMgmtEndpoints and deleteMonitoringEndpoints flags. The result map holds only the
     * status keys of the deleters that ran: dcEndpointDeleteStatus, mdmEndpointDeleteStatus and
     * opmEndpointDeleteStatus. If deleteMap has no endpoints key, or its list is empty, nothing is
     * called and an empty map is returned, even for inverse deletes.
     */
    @Override
    public Map deleteManagedEndpointsDetails(Boolean inverseDelete, Map deleteMap) throws RMMException {
        Map statusMap = new HashMap();
        try {
            Boolean isDeleteAll = (Boolean) deleteMap.get("isDeleteAll");
            Boolean deleteMgmtEndpoints = (Boolean) deleteMap.get("deleteMgmtEndpoints");
            Boolean deleteMonitoringEndpoints = (Boolean) deleteMap.get("deleteMonitoringEndpoints");
            if (deleteMap != null && !deleteMap.isEmpty() && deleteMap.containsKey("endpoints")) {
                List<Map> deleteList = (ArrayList) deleteMap.get("endpoints");
                if (deleteList.size() > 0) {
                    // Matching uses toString with equalsIgnoreCase, so a numeric 101 and the
                    // string "101" both land in the DC list. Example: entries typed 101, 201 and 4
                    // produce one entry in each of the three lists.
                    List<Map> dcList = deleteList.stream().filter(e -> e.get("endpointTypeID").toString().equalsIgnoreCase("101")).collect(Collectors.toList());
                    List<Map> dcMdmList = deleteList.stream().filter(e -> e.get("endpointTypeID").toString().equalsIgnoreCase("201")).collect(Collectors.toList());
                    // The OpManager list takes everything that is neither 101 nor 201, so an
                    // unknown type is sent to OpManager.
                    List<Map> opmList = deleteList.stream().filter(e -> (!e.get("endpointTypeID").toString().equalsIgnoreCase("201") && !e.get("endpointTypeID").toString().equalsIgnoreCase("101"))).collect(Collectors.toList());
                    logger.log(Level.INFO, "Delete Computer List :: " + dcList.toString());
                    logger.log(Level.INFO, "Delete MDM List:: " + dcMdmList.toString());
                    logger.log(Level.INFO, "Delete OPM devices List :: " + opmList.toString());

                    // isDeleteAll overrides the other two flags. Otherwise deleteMgmtEndpoints
                    // covers both DC computers and MDM devices, and deleteMonitoringEndpoints
                    // covers OpManager.
                    if (isDeleteAll) {
                        //Delete DC Details
                        statusMap.putAll(deleteDCEndpointsDetails("DC", dcList, inverseDelete));

                        //Delete DC_MDM
                        statusMap.putAll(deleteMDMEndpointsDetails("DC", dcMdmList, inverseDelete));

                        //Delete OPM
                        statusMap.putAll(deleteOPMEndpointsDetails("OpManager", opmList, inverseDelete));

                    } else {
                        if (deleteMgmtEndpoints) {
                            //Delete DC Details
                            statusMap.putAll(deleteDCEndpointsDetails("DC", dcList, inverseDelete));

                            //Delete DC_MDM
                            statusMap.putAll(deleteMDMEndpointsDetails("DC", dcMdmList, inverseDelete));
                        }

                        if (deleteMonitoringEndpoints) {
                            //Delete OPM
                            statusMap.putAll(deleteOPMEndpointsDetails("OpManager", opmList, inverseDelete));
                        }
                    }
                    //Update managed endpoints count, license limit parameter and shortfall resolved count
                    RMMLicenseUtil.updateManagedEndpointsCount();
                    // These refreshes run whenever the endpoint list was non-empty, even if a
                    // product reported a false delete status.
                    RMMLicenseUtil.setLicenseLimitExceededParam();
                    RMMUtil.increaseShortfallDeviceResolvedCount();
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleting the endpoints  ", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116008", "rmm.endpoints.error_in_deleting_endpoint");
        }
        return statusMap;
    }

    /**
     * Calls DELETE_DC_ENDPOINT_DETAILS for the given computers. A plain delete with an empty list
     * reports true without any call. An inverse delete with an empty list adds deleteAll=true to
     * the query. Status becomes true only when the response is a JSONObject whose "status" renders
     * as "true" in any case; any other response reports false.
     */
    public Map deleteDCEndpointsDetails(String productTag, List<Map> deleteList, Boolean inverseDelete) throws RMMException {
        Map responseMap = new HashMap();
        Boolean deleteStatus = Boolean.FALSE;
        try {
            Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
            if (deleteList.isEmpty() && !inverseDelete) {
                deleteStatus = true;
            } else {
                RestAPI restAPI = new RestAPI();
                Properties reqParams = new Properties();
                Properties queryParams = new Properties();
                // The inverse flag is always sent as a query parameter, so the remote side
                // receives the same list whether it is to be deleted or kept.
                queryParams.put("inverse", inverseDelete);
                List computerList = new ArrayList();
                for (Map endpointMap : deleteList) {
                    // Only endpointID is forwarded; type and customer fields in the entry are
                    // ignored here.
                    computerList.add(endpointMap.get("endpointID"));
                }
                if (inverseDelete && computerList.isEmpty()) {
                    queryParams.put("deleteAll", true);
                }

                // The ID list goes as ArrayList text, so IDs 11 and 12 become the string "[11,
                // 12]" and the body is {"computerIDs":"[11, 12]"}.
                reqParams.setProperty("computerIDs", computerList.toString());
                Long apiId = RestAPIUtil.getAPIId(productId, "DELETE_DC_ENDPOINT_DETAILS");
                Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                Object responseJSON = restAPI.execute(productId, apiId, new JSONObject(reqParams).toString(), queryParams, headerProps);
                if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                    logger.log(Level.INFO, "Response in deleting the endpoints from DC " + responseJSON.toString());
                    if (responseJSON instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) responseJSON;
                        if (jsonObject.has("status") && jsonObject.get("status").toString().equalsIgnoreCase("true")) {
                            deleteStatus = true;
                        }
                    }
                }
            }
            responseMap.put("dcEndpointDeleteStatus", deleteStatus);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleting the endpoints from DC ", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116008", "rmm.endpoints.error_in_deleting_endpoint");
        }
        return responseMap;
    }

    /**
     * Calls DELETE_MDM_ENDPOINT_DETAILS with form-style properties. As with DC, a plain delete of
     * an empty list reports true without a call, but here the product ID lookup is skipped too.
     * Status is true only when the response object has both failurelist and successlist and
     * failurelist is empty. Example: failurelist [5] gives false.
     */
    public Map deleteMDMEndpointsDetails(String productTag, List<Map> deleteList, Boolean inverseDelete) throws RMMException {
        Map responseMap = new HashMap();
        Boolean deleteStatus = Boolean.FALSE;
        try {
            if (deleteList.isEmpty() && !inverseDelete) {
                deleteStatus = true;
            } else {
                Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
                List deviceList = new ArrayList();
                for (Map endpointMap : deleteList) {
                    deviceList.add(endpointMap.get("endpointID"));
                }
                RestAPI restAPI = new RestAPI();
                Properties reqParams = new Properties();
                reqParams.setProperty("device_ids", deviceList.toString());
                reqParams.setProperty("wipe_reason", "3");
                reqParams.setProperty("other_reason", "Delete initiated from RMM");
                reqParams.setProperty("all_customers", "true");
                // The inverse flag travels as the text "true" or "false" inside the request
                // properties, not as a query parameter as in the DC call.
                reqParams.setProperty("inverse", inverseDelete.toString());
                Long apiId = RestAPIUtil.getAPIId(productId, "DELETE_MDM_ENDPOINT_DETAILS");
                Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps, true);
                if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                    logger.log(Level.SEVERE, "Delete MDM Endpoints Details Response :: " + responseJSON.toString());
                    if (responseJSON instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) responseJSON;
                        if (jsonObject.has("failurelist") && jsonObject.has("successlist")) {
                            // failurelist must be a JSONArray; any other type throws
                            // ClassCastException, which surfaces as RMMException 1116008.
                            JSONArray jsonArray = (JSONArray) jsonObject.get("failurelist");
                            if (jsonArray.length() > 0) {
                                deleteStatus = false;
                            } else {
                                deleteStatus = true;
                            }
                        }
                    }
                }
            }
            responseMap.put("mdmEndpointDeleteStatus", deleteStatus);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleting the endpoints from MDM ", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116008", "rmm.endpoints.error_in_deleting_endpoint");
        }
        return responseMap;
    }

    /**
     * Calls DELETE_OPM_ENDPOINT_DETAILS with a JSON body of the form {"endpoints":[...]}. For an
     * inverse delete the list is first replaced by the endpoints to remove. Status is true
     * whenever the response object has a "result" key, whatever its value.
     */
    public Map deleteOPMEndpointsDetails(String productTag, List<Map> deleteList, Boolean inverseDelete) throws RMMException {
        Map responseMap = new HashMap();
        Boolean deleteStatus = Boolean.FALSE;
        try {
            List endpointsJsonList = new ArrayList();
            // Runs before the empty check. After inversion the list may be empty, but with
            // inverseDelete true the API is still called, with an empty endpoints array.
            if (inverseDelete != null && inverseDelete) {
                performInverseOperation(deleteList);
            }
            if (deleteList.isEmpty() && !inverseDelete) {
                deleteStatus = true;
            } else {

                Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
                for (Map endpointMap : deleteList) {
                    // The maps are renamed in place, endpointID becoming endpointName. These are
                    // the same map objects as in the request, so the caller's entries change as
                    // well.
                    String endpointName = (String) endpointMap.get("endpointID");
                    endpointMap.put("endpointName", endpointName);
                    endpointMap.remove("endpointID");
                    endpointsJsonList.add(CommonUtil.mapToJSONObject(endpointMap));
                }
                RestAPI restAPI = new RestAPI();
                Properties queryParams = new Properties();
                JSONObject reqParams = new JSONObject();
                reqParams.put("endpoints", endpointsJsonList);
                Long apiId = RestAPIUtil.getAPIId(productId, "DELETE_OPM_ENDPOINT_DETAILS");
                Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                Object responseJSON = restAPI.execute(productId, apiId, reqParams.toString(), queryParams, headerProps);
                if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                    logger.log(Level.INFO, " OPM Delete API response " + responseJSON.toString());
                    if (responseJSON instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) responseJSON;
                        if (jsonObject.has("result")) {
                            deleteStatus = true;
                        }
                    }
                }
            }
            responseMap.put("opmEndpointDeleteStatus", deleteStatus);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleting the endpoints from MDM ", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116008", "rmm.endpoints.error_in_deleting_endpoint");
        }
        return responseMap;
    }

    /**
     * Turns a keep-list into a delete-list. It fetches every OpManager endpoint without paging or
     * filter parameters and keeps those whose "endpoint" is not among the given endpointIDs.
     * Example: OpManager returns A, B and C, and opmList holds B, so opmList becomes [A, C]. A
     * response that is not a JSONArray leaves opmList empty.
     */
    public void performInverseOperation(List<Map> opmList) throws RMMException {
        try {
            List<Map> deleteList = new ArrayList<Map>();
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
            Long apiId = RestAPIUtil.getAPIId(productId, "GET_MANAGED_ENDPOINTS_DETAILS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
            logger.log(Level.SEVERE, "Get OPM Endpoints Details Response :: " + responseJSON);
            List idList = new ArrayList();
            for (Map endpointMap : opmList) {
                // Both sides are compared as strings, so a numeric ID from the request matches the
                // same ID given as text by OpManager.
                idList.add(endpointMap.get("endpointID").toString());
            }
            if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                if (responseJSON instanceof JSONArray) {
                    JSONArray endpointsArray = (JSONArray) responseJSON;
                    for (int i = 0; i < endpointsArray.length(); i++) {
                        Object json = endpointsArray.get(i);
                        if (json instanceof JSONObject) {
                            JSONObject jsonObj = (JSONObject) json;
                            Map detailsMap = new HashMap();
                            if (!idList.contains(jsonObj.get("endpoint").toString())) {
                                // The new entries use the same keys as request entries
                                // (endpointID, endpointTypeID, customerID), so
                                // deleteOPMEndpointsDetails handles both kinds alike.
                                detailsMap.put("endpointID", jsonObj.get("endpoint"));
                                detailsMap.put("endpointTypeID", jsonObj.get("endpointTypeId"));
                                detailsMap.put("customerID", jsonObj.get("customerId"));
                                deleteList.add(detailsMap);
                            }
                        }
                    }
                }
            }
            // The list is refilled in place rather than returned, so the caller's reference sees
            // the new contents; opmList must therefore be mutable.
            opmList.clear();
            opmList.addAll(deleteList);
            logger.log(Level.SEVERE, "Delete OPM devices List in inverse operation :: " + deleteList.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting the endpoints from OPM for inverse deletion operation ", e);
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116008", "rmm.endpoints.error_in_deleting_endpoint");
        }
    }

    /**
     * Passes every argument, nulls included, in one map to the addon implementation found by
     * addonName, and returns its list unchanged. Any failure, including a lookup failure, becomes
     * RMMException 1116009.
     */
    @Override
    public List getAddonManagedEndpointsDetails(String addonName, Integer pageNo, Integer pageSize, String templateName, String sortOrder, String modelName, String deviceName) throws RMMException {
        List responseList = new ArrayList();
        try {
            Map params = new HashMap();
            params.put("pageNo", pageNo);
            params.put("pageSize", pageSize);
            params.put("templateName", templateName);
            params.put("sortOrder", sortOrder);
            params.put("modelName", modelName);
            params.put("deviceName", deviceName);

            responseList = RMMAddonsProvider.getAddonImpl(addonName).getManagedEndpointsDetails(params);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting {0} endpoint details ", new Object[]{addonName, e});
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116009", "rmm.endpoints.error_in_getting_addon_details");
        }
        return responseList;
    }

    /**
     * Hands the deletion to the addon implementation and then refreshes counts, the license-limit
     * flag and the shortfall-resolved count. Unlike deleteManagedEndpointsDetails, an empty list
     * still proceeds when inverseDelete is true. The endpoints key must still be present, or an
     * empty map is returned.
     */
    @Override
    public Map deleteAddonManagedEndpoints(String addonName, Boolean inverseDelete, Map deleteMap) throws RMMException {
        Map statusMap = new HashMap();
        try {
            if (deleteMap != null && !deleteMap.isEmpty() && deleteMap.containsKey("endpoints")) {
                List<Map> deleteList = (ArrayList) deleteMap.get("endpoints");
                if (deleteList.size() > 0 || inverseDelete) {
                    logger.log(Level.INFO, "{0} Addon - Delete Devices List :: {1} , inverseDelete - {2}", new Object[]{addonName, deleteList.toString(), inverseDelete});

                    //Call Addon implementation method
                    Map addonDeleteResponse = RMMAddonsProvider.getAddonImpl(addonName).deleteManagedEndpoints(inverseDelete, deleteList);
                    // A null result from the addon leaves the status map empty; the refresh steps
                    // below still run.
                    if (addonDeleteResponse != null) {
                        statusMap.putAll(addonDeleteResponse);
                    }

                    //Update managed endpoints count, license limit parameter and shortfall resolved count
                    RMMLicenseUtil.updateManagedEndpointsCount();
                    RMMLicenseUtil.setLicenseLimitExceededParam();
                    RMMUtil.increaseShortfallDeviceResolvedCount();
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleting the addon endpoints  ", e);
            // Any failure here, including one from the refresh calls, is reported as RMMException
            // 1116010, not as the managed-endpoint delete code 1116008.
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "1116010", "rmm.endpoints.error_in_deleting_addon");
        }
        return statusMap;
    }
}
