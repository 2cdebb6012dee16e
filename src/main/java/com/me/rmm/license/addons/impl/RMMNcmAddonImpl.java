/*
 * Reports NCM add-on license and device usage by reading OpManager license details, either from a
 * license file's component properties or through the OpManager REST API. The map-based count
 * overload reads the NCM component properties, while the no-argument overload branches on the
 * general license type. Device listing builds jqGrid-style filter and paging parameters for the
 * GET_NCM_ENDPOINTS call and flattens each returned row into a map. Deletion sends the collected
 * endpoint IDs to DELETE_NCM_ENDPOINTS and, for an inverse delete, first rewrites the caller's
 * list using the device listing.
 */
package com.me.rmm.license.addons.impl;

import com.adventnet.tools.prevalent.Details;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.license.addons.core.RMMAddonImpl;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.license.core.RMMManagedEndpoints;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RMMNcmAddonImpl extends RMMAddonImpl {

    public static final String NCM_COMPONENT = "NCM";
    public static final String NCM_DETAILS_URL = "ncmAddonDetailsUrl";
    
    /**
     * Built once when the class loads from the dcUrl value, so a later change to that value does
     * not reach this constant.
     */
    public static final String NCM_DOC_LINK = ProductUrlLoader.getInstance().getValue("dcUrl") + "/network-configuration-management.html";

    @Override
    public int getPurchasedEndpointsCount(Map<String, Details> componentLicenseFileDetails) throws Exception {
        Details opmLicenseFileDetails = componentLicenseFileDetails.get("OpManager");
        String propertyKey = "NumberOfDevices";
        int purchasedEndpointsCount = 0;
        try {
            Properties ncmProps = opmLicenseFileDetails.getComponentProperties(NCM_COMPONENT);
            // A license with no NCM component gets the free-edition count, which is 0 here.
            if (ncmProps == null) {
                purchasedEndpointsCount = getFreeEditionEndpointsCount();
            } else {
                // A missing NumberOfDevices property passes null to parseCountToInt.
                purchasedEndpointsCount = parseCountToInt(ncmProps.getProperty(propertyKey));
            }
        } catch (Exception e) {
            licenseLogger.log(Level.SEVERE, "RMMLicense : Exception in gettingPurchasedEndpoint for NCM", e);
            throw e;
        }
        return purchasedEndpointsCount;
    }

    @Override
    public int getPurchasedEndpointsCount() throws Exception {
        int purchasedEndpointsCount = 0;
        try {
            // Only the general license type decides the result: T gives -1, F gives the
            // free-edition count of 0, R reads a live count from OpManager, and a null or any
            // other type leaves 0.
            String licenseType = RMMLicenseProvider.getGeneralLicenseAPI().getLicenseType();
            if (licenseType != null) {
                if (licenseType.equalsIgnoreCase("T")) {
                    purchasedEndpointsCount = -1;
                } else if (licenseType.equalsIgnoreCase("F")) {
                    purchasedEndpointsCount = getFreeEditionEndpointsCount();
                } else if (licenseType.equalsIgnoreCase("R")) {
                    Long opmProductID = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
                    RestAPI restAPI = new RestAPI();
                    // The GET_LICENSE_DETAILS response is cast straight to JSONObject and must
                    // hold NCMLicensedDeviceCount, otherwise getString throws and the exception is
                    // logged and rethrown.
                    Object response = restAPI.execute(opmProductID, "GET_LICENSE_DETAILS", new Properties(), new Properties());
                    JSONObject responseJSON = (JSONObject) response;
                    String ncmPurchasedCountStr = responseJSON.getString("NCMLicensedDeviceCount");
                    purchasedEndpointsCount = parseCountToInt(ncmPurchasedCountStr);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "RMMLicense : Exception in gettingPurchasedEndpoint for NCM", e);
            throw e;
        }
        return purchasedEndpointsCount;
    }

    @Override
    public int getFreeEditionEndpointsCount() {
        return 0;
    }

    @Override
    public int getManagedEndpointsCount() {
       // The total is looked up under the ncmAddon key and parsed from its string form, so that
       // object must print as a plain integer.
       return Integer.parseInt(RMMManagedEndpoints.getTotalAddonEndpoints("ncmAddon").toString());
    }

    @Override
    public List getManagedEndpointsDetails(Map params) throws Exception {
        List responseList = new ArrayList<>();
        try {
            String productTag = "OpManager";
            Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);
            Properties reqParams = new Properties();
            Integer pageNo = (Integer) params.get("pageNo");
            Integer pageSize = (Integer) params.get("pageSize");
            String templateName = (String) params.get("templateName");
            String sortOrder = (String) params.get("sortOrder");
            String modelName = (String) params.get("modelName");
            String deviceName =  (String) params.get("deviceName");
            

            // Managed devices are always requested, and a model name is appended as a JSON-quoted
            // value. For example, modelName ab gives
            // {"NCMManagedStateHolder__MANAGED":[true],"NCMResource__MODEL":["ab"]} before URL
            // encoding.
            String advancedFilters = "\"NCMManagedStateHolder__MANAGED\":[true]";
            if (modelName != null && !modelName.isEmpty()) {
                advancedFilters = advancedFilters + ",\"NCMResource__MODEL\":[" + JSONObject.quote(modelName) + "]";
            }
            reqParams.put("advancedFilters", URLEncoder.encode("{" + advancedFilters + "}"));
            // Template and device name each become a contains (cn) rule, and the rules are joined
            // by AND. The filters parameter is sent only when at least one rule exists.
            JSONObject filters  =  new JSONObject();
            JSONArray filterRules = new JSONArray();
            filters.put("groupOp", "AND");
            boolean isFilters = false;
            if(templateName != null && !templateName.isEmpty()){
                JSONObject  rule  =  new JSONObject();
                rule.put("field", "NCMDeviceTemplate__DISPLAYNAME");
                rule.put("op",  "cn");
                rule.put("data", templateName);
                filterRules.put(rule);
                isFilters = true;
            }
             if(deviceName != null && !deviceName.isEmpty()){
                JSONObject  rule  =  new JSONObject();
                rule.put("field", "NCMResource__RESOURCENAME");
                rule.put("op",  "cn");
                rule.put("data", deviceName);
                filterRules.put(rule);
                isFilters = true;
            }
            if(isFilters){
               filters.put("rules", filterRules);
               reqParams.put("filters", URLEncoder.encode(String.valueOf(filters)));
            }
            reqParams.put("jqgridLoad","true");
            reqParams.put("jqgrid_id","Devices");
            reqParams.put("skipMarkedDevices","true");

            // Zero counts as absent, so pageNo 0 sends no page parameter and pageSize 0 sends no
            // rows parameter.
            if (pageNo != null && pageNo != 0) {
                reqParams.put("page", pageNo);
            }
            if (pageSize != null && pageSize != 0) {
                reqParams.put("rows", pageSize);
            }
            // Sorting is always on resource name; the caller supplies only the direction.
            if (sortOrder != null && !sortOrder.isEmpty()) {
                reqParams.put("sord", sortOrder);
                reqParams.put("sidx", "NCMResource__RESOURCENAME");
            }

            
            RestAPI restAPI = new RestAPI();
            
            Long apiId = RestAPIUtil.getAPIId(productId,"GET_NCM_ENDPOINTS");
            Object responseJSON = restAPI.execute(productId, apiId, reqParams, new Properties());
            // A null, empty or non-JSONObject response gives an empty list rather than an error.
            if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                if (responseJSON instanceof JSONObject) {
                    JSONArray ncmDevicesList = ((JSONObject) responseJSON).optJSONArray("rows");
                    for (Object ncmDevice : ncmDevicesList) {
                        JSONObject ncmDeviceJson = (JSONObject) ncmDevice;
                        // Each row is cut down to five string fields, and optString turns a
                        // missing key into an empty string.
                        Map ncmDeviceMap = new HashMap<>();
                        ncmDeviceMap.put("deviceName", ncmDeviceJson.optString("RESOURCENAME"));
                        ncmDeviceMap.put("endpointID", ncmDeviceJson.optString("id"));
                        ncmDeviceMap.put("remoteOfficeName", ncmDeviceJson.optString("PROBE_NAME"));
                        ncmDeviceMap.put("customerName", ncmDeviceJson.optString("CUSTOMER_NAME"));
                        ncmDeviceMap.put("isManaged", ncmDeviceJson.optString("MANAGED"));
                        responseList.add(ncmDeviceMap);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting NCM endpoints ", e);
            throw e;
        }

        return responseList;
    }

    @Override
    public Map deleteManagedEndpoints(Boolean inverseDelete, List<Map> deleteList) throws Exception {
       
        Map responseMap = new HashMap();
        Boolean deleteStatus = false;
        try {
            // An inverse delete replaces deleteList in place, so afterwards the caller's list
            // holds the endpoints that were actually sent for deletion.
            if (inverseDelete != null && inverseDelete) {
                performInverseOperation(deleteList);
            }
            String productTag = "OpManager";
            Long productId = AdsCommonUtilExtn.getProductIdByTagName(productTag);

            List endpointsIDs = new ArrayList();
            for (Map endpoint : deleteList) {
                endpointsIDs.add(endpoint.get("endpointID"));
            }
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            Long apiId = RestAPIUtil.getAPIId(productId,"DELETE_NCM_ENDPOINTS");
            // The IDs travel in the List's toString form, so endpoints 5 and 7 are sent as [5, 7].
            reqParams.put("DEVICE_IDS", endpointsIDs.toString());

            Object responseJSON = restAPI.execute(productId, apiId, reqParams, new Properties());
            if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                logger.log(Level.INFO, "RmmLicense : NCM Delete API response " + responseJSON);
                if (responseJSON instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) responseJSON;
                    // The status stays false unless the response is a JSONObject whose isSuccess
                    // is true. The map is returned with that status even when the delete fails.
                    if (jsonObject.has("isSuccess")) {
                        Boolean isSuccess = jsonObject.getBoolean("isSuccess");
                        if (isSuccess) {
                            deleteStatus = true;
                        }
                    }
                }
            }
            responseMap.put("ncmEndpointsDeleteStatus", deleteStatus);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in deleting NCM endpoints ", e);
            throw e;
        }
        return responseMap;
    }

    // Replaces the contents of deleteList with all managed endpoints that are not in it.
    private void performInverseOperation(List<Map> deleteList) throws Exception {
        try {
            // An empty params map sends no page, rows, sort or optional filters, so this takes
            // whatever one unparameterised GET_NCM_ENDPOINTS call returns.
            List<Map> allNCMEndpoints = getManagedEndpointsDetails(new HashMap());

            // IDs are compared as strings. For example, all endpoints 1, 2 and 3 with deleteList
            // holding 2 give 1 and 3. Every entry in both lists needs an endpointID.
            List<Map> inversedDeleteList = allNCMEndpoints.stream()
                    .filter(x -> deleteList.stream()
                    .noneMatch(y -> (x.get("endpointID").toString()).equals(y.get("endpointID").toString())))
                    .collect(Collectors.toList());

            // The new list is fully collected before clear runs, because the filter reads
            // deleteList.
            deleteList.clear();
            deleteList.addAll(inversedDeleteList);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in NCM - performInverseOperation ", e);
            throw e;
        }
    }
    
}
