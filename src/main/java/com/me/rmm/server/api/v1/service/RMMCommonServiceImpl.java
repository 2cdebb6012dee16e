/*
 * Gathers the data the RMM console needs: product metadata, build versions, product properties,
 * the top-pane product list, a merged customer list, live-chat details, system parameters and
 * getting-started flags. Most methods call a named API on the parent product or on each integrated
 * product through RestAPI. They turn a JSONObject or JSONArray reply into maps and lists with
 * CommonUtil, then add local values read from RmmProductLoader. Each per-product call has its own
 * try block, so a product that fails is logged and skipped while the others still fill the result.
 * The class keeps no state besides the shared logger.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.appspane.AppsPaneProvider;
import com.manageengine.ads.fw.util.ADSObjectBuilder;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.license.addons.impl.RMMNcmAddonImpl;
import com.me.rmm.license.core.RMMLicenseProvider;
import com.me.rmm.server.api.v1.factory.RMMAdminSettingsService;
import com.me.rmm.server.api.v1.factory.RMMCommonService;
import com.me.rmm.server.api.v1.model.IntegratedProductsDto;
import com.me.rmm.server.api.v1.model.RMMUser;
import com.me.rmm.server.dao.AdminSettingsDao;
import com.me.rmm.server.factory.RMMApiFactoryProvider;
import com.me.rmm.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RMMCommonServiceImpl implements RMMCommonService {

    private static Logger logger = Logger.getLogger("RMMLogger");

    @Override
    public Map fetchProductMeta() {
        RestAPI restAPI = new RestAPI();
        Map returnMap = new HashMap();
        try {
            Properties reqParams = new Properties();
            Properties headerProps = new Properties();
			// The parent product's meta API is called by name with empty parameters and headers.
			// Only a JSONObject reply is merged, so an array reply, an empty reply or a failed
			// call leaves just the local keys added below.
			Object responseJSON = restAPI.execute(AdsCommonUtilExtn.getParentProductId(), "GET_PRODUCT_META", reqParams, headerProps);
			if (responseJSON != null && !responseJSON.toString().isEmpty() && responseJSON instanceof JSONObject) {
                returnMap.putAll(CommonUtil.jsonObjectToMap((JSONObject) responseJSON));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting DC product meta API", e);
        }
        // These local keys are written after the remote entries, so they replace any remote entry
        // with the same key and are present even when the call failed.
        returnMap.put("isRmm", RmmProductLoader.getInstance().getValue("is_rmm"));
        returnMap.put("buildNumber", RmmProductLoader.getInstance().getValue("rmm_buildnumber"));
        returnMap.put("productVersion", RmmProductLoader.getInstance().getValue("rmm_productversion"));
        returnMap.put("productCode", RmmProductLoader.getInstance().getValue("rmm_productcode"));
        return returnMap;
    }

    @Override
    public Map<String, Object> getRmmBuildVersion() {
        logger.log(Level.FINE, "Getting RMM build version details");
        Map<String, Object> responseList = new HashMap();
        // One GET_BUILD_VERSION call goes to each integrated product. Each reply is stored under
        // the product's tag name as a string; a product whose reply is empty or not an object gets
        // no entry.
        Map<Long, Object> productIdTagNames = AdsCommonUtilExtn.getAllIntegratedProductIdTagName();
        Set<Long> productIds = productIdTagNames.keySet();
        for (Long productId : productIds) {
            try {
                RestAPI restAPI = new RestAPI();
                Properties reqParams = new Properties();
				// The API id is resolved first so that the headers configured for that API id can
				// be sent with the call.
				Long apiId = RestAPIUtil.getAPIId(productId, "GET_BUILD_VERSION");
                Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
                if (responseJSON != null && !responseJSON.toString().isEmpty() && responseJSON instanceof JSONObject) {
					JSONObject jsonObject = (JSONObject) responseJSON;
					if(jsonObject.length() != 0){
                    	responseList.put(String.valueOf(productIdTagNames.get(productId)), CommonUtil.jsonObjectToMap(jsonObject));
					}
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting build version API in the product :: " + AdsCommonUtilExtn.getProductName(productId), e);
            }
        }
        // This is put after the loop, so the local version replaces any product entry stored under
        // the same key.
        responseList.put("rmmBuildVersion", RmmProductLoader.getInstance().getValue("rmm_productversion"));
        return responseList;
    }

    @Override
    public Response closeGettingStarted(Long userID, String gettingStartedParam, String isClosed) throws RMMException {
        try {
            // Only RMM_GETTING_STARTED_CLOSE may be written. Any other name, including null,
            // returns 304 NOT_MODIFIED and stores nothing.
            List<String> allowedParamList = new ArrayList<String>(Arrays.asList(new String[]{"RMM_GETTING_STARTED_CLOSE"}));
            if (allowedParamList.contains(gettingStartedParam)) {
                SyMUtil.updateUserParameter(userID, gettingStartedParam, isClosed);
                return Response.status(Response.Status.OK).build();
            } else {
                return Response.status(Response.Status.NOT_MODIFIED).build();
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while updating RMM getting started status for: " + gettingStartedParam, ex);
            // Any failure while storing the value surfaces as a 500 RMMException with code
            // GENERIC0005 and the cause's message.
            throw new RMMException(Response.Status.INTERNAL_SERVER_ERROR, "GENERIC0005", ex.getMessage());
        }
    }

    @Override
    public Map<String, Object> getRmmProductProperties() {
        Map responseMap = new HashMap<>();
		Long productId = AdsCommonUtilExtn.getParentProductId();
        try {
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
			Long apiId = RestAPIUtil.getAPIId(productId, "GET_PRODUCT_PROPERTIES");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
            if (responseJSON != null && !responseJSON.toString().isEmpty() && responseJSON instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject) responseJSON;
				if(jsonObject.length() != 0){
					responseMap.putAll(CommonUtil.jsonObjectToMap(jsonObject));
				}
            }
			// When the reply held a helpUrls map, the add-on documentation URL is added to that
			// nested map in place, so it reaches the caller through responseMap.
			Map helpUrlsMap = (Map) responseMap.get("helpUrls");
			if (helpUrlsMap != null) {
				helpUrlsMap.put("ncmAddonDetailsUrl", RMMNcmAddonImpl.NCM_DOC_LINK);
			}
        	} catch (Exception e) {
                	logger.log(Level.SEVERE, "Error in getting product properties API in the product :: " + AdsCommonUtilExtn.getProductName(productId), e);
            	}
        // This runs even after a failed call, but it only acts when productProperties exists and
        // is a Map. Local product info then overwrites remote keys of the same name; with no reply
        // the key is absent and nothing is added.
        responseMap.computeIfPresent("productProperties", (key, val) -> {
			if (val instanceof Map) {
				((Map) val).putAll(RmmProductLoader.getInstance().getProductInfo());
			}
			return val;
		});
        return responseMap;
    }

    @Override
    public List getIntegratedProducts(HttpServletRequest request, RMMUser user) {
        AppsPaneProvider appsPaneImpl = null;
        List<IntegratedProductsDto> list = new ArrayList<>();
        AdminSettingsDao adminSettingsDao = new AdminSettingsDao();
        Long loginID = user.getLoginID();
        try {
            appsPaneImpl = ADSObjectBuilder.getInstance().getAppsPaneProvider();
            JSONArray topPaneProducts = appsPaneImpl.getTopPaneProducts(request);
            int adminTabIndex = -1;
            for (int i = 0; i < topPaneProducts.length(); i++) {
                // Each top-pane JSON entry becomes a DTO built with the request's scheme; the list
                // is then sorted by priority in ascending order.
                IntegratedProductsDto integratedProductsDto = new IntegratedProductsDto(topPaneProducts.getJSONObject(i), request.getScheme());
                list.add(integratedProductsDto);
            }
            // Sorting comes before the Admin search so that adminTabIndex refers to positions in
            // the sorted list. If several entries are named Admin, the last index wins.
            list = list.stream().sorted(Comparator.comparing(e -> e.getPriority())).collect(Collectors.toList());
            // Locate the Admin tab in the sorted order
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getProductName().equals("Admin")) {
                    adminTabIndex = i;
                }
            }
            // For the role named exactly "Read only Technician", the Admin entry is dropped from
            // the result.
            if (user.getRoleName().equals("Read only Technician")) {
                list.remove(adminTabIndex);
            } else {
                RMMAdminSettingsService adminSettingsService = (RMMAdminSettingsService) RMMApiFactoryProvider.getRmmServiceImplClassInstance("ADMIN_SETTINGS_SERVICE_IMPL");
                // For other roles, when the general settings list is empty and an Admin entry
                // exists, that entry is pointed at an admin tab page read from this login's
                // RmmAdminTab rows.
                if (adminSettingsService.getGeneralSettingsList(user).isEmpty() && adminTabIndex != -1) {
                    DataObject tabComponentsDO = adminSettingsDao.getRmmAdminTabComponents(loginID);
                    Iterator rmmAdminTabItr = tabComponentsDO.getRows("RmmAdminTab");
                    while (rmmAdminTabItr.hasNext()) {
                        Row rmmAdminTab = (Row) rmmAdminTabItr.next();
                        Boolean isIntegratedProduct = (Boolean) rmmAdminTab.get("IS_INTEGRATED_PRODUCT");
                        // Only rows flagged as integrated with PRODUCT_ID 1 are used; each match
                        // overwrites the path and url, so the last matching row wins. For example,
                        // URL "/settings" and FRAME_URL "general" give
                        // "/rmmMainLayout/settings#general".
                        if (isIntegratedProduct && (Long) rmmAdminTab.get("PRODUCT_ID") == 1) {
                            String tabUrl = String.valueOf(rmmAdminTab.get("URL"));
                            String frameUrl = String.valueOf(rmmAdminTab.get("FRAME_URL"));
                            String pathUrl = "/rmmMainLayout" + tabUrl + "#" + frameUrl;
                            list.get(adminTabIndex).setPathUrl(pathUrl);
                            // The full url is rebuilt from the Admin entry's own protocol, host,
                            // port and context plus the new path.
                            String url = AdsCommonUtilExtn.constructURL(list.get(adminTabIndex).getProtocol(), list.get(adminTabIndex).getHost(), list.get(adminTabIndex).getPort().intValue(), list.get(adminTabIndex).getContext(), list.get(adminTabIndex).getPathUrl());
                            list.get(adminTabIndex).setUrl(url);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any exception the list built so far is returned as it stands, possibly unsorted
            // or without the Admin adjustment.
            logger.log(Level.SEVERE, "Error in getting integrated products", e);
        }
        return list;
    }

    @Override
    public List rmmCustomerList() {
        List<Map> returnList = new ArrayList<>();
        // Maps each product tag to its customer list. An array reply becomes a list, a non-empty
        // object reply becomes a one-element list, and an empty reply of either kind becomes an
        // empty list. Any other reply type leaves no entry.
        Map<Object, List> responseList = new HashMap<>();
        String parentTagName = AdsCommonUtilExtn.getParentTagName();
        Map<Long, Object> productIdTagNames = AdsCommonUtilExtn.getAllIntegratedProductIdTagName();
        Set<Long> productIds = productIdTagNames.keySet();
        // Map.values() is backed by the map, so removing the parent tag from tagNames below also
        // removes that product's entry from productIdTagNames.
        Collection<Object> tagNames = productIdTagNames.values();
        for (Long productId : productIds) {
            try {
                RestAPI restAPI = new RestAPI();
                Properties reqParams = new Properties();
                Properties headerProps = new Properties();
                Object responseJSON = restAPI.execute(productId, "GET_CUSTOMER_ID_NAME", reqParams, headerProps);
                if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                    if (responseJSON instanceof JSONArray) {
                        JSONArray responseArray = (JSONArray) responseJSON;
                        if (responseArray.length() != 0) {
                            responseList.put(productIdTagNames.get(productId), CommonUtil.jsonArrayToList((JSONArray) responseJSON));
                        } else {
                            responseList.put(productIdTagNames.get(productId), new ArrayList<>());
                        }
                    } else if (responseJSON instanceof JSONObject) {
						JSONObject jsonObject = (JSONObject) responseJSON;
						if(jsonObject.length() != 0){
                        responseList.put(productIdTagNames.get(productId), new ArrayList() {
                            {
                                add(CommonUtil.jsonObjectToMap(jsonObject));
                            }
                        });
						}else{
							responseList.put(productIdTagNames.get(productId), new ArrayList<>());
						}
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting customers API list for product :: " + AdsCommonUtilExtn.getProductName(productId), e);
            }
        }
		// When the parent product answered, each of its customers becomes a result row. Every key
		// is prefixed with the lower-cased parent tag, so tag "DC" turns customerName into
		// dcCustomerName, and customerID is also kept without a prefix.
		if(responseList.containsKey(parentTagName)){
            tagNames.remove(parentTagName);
            List<Map> list = responseList.get(AdsCommonUtilExtn.getProductTagName());
            for (Map<String, Object> map : list) {
                Map temp = new HashMap();
                map.entrySet().forEach((m) -> {
                    if (m.getKey().equalsIgnoreCase("customerID")) {
                        temp.put("customerID", m.getValue());    
                    }
                    temp.<String, Object>put(StringUtils.uncapitalize(parentTagName.toLowerCase()).concat(StringUtils.capitalize(m.getKey())), m.getValue());
                });
                returnList.add(temp);
            }
        }
        // Merge other products' customer details into the parent product entry with the same customer name
        String parentProdCustomerKey = StringUtils.uncapitalize(parentTagName.toLowerCase()).concat(StringUtils.capitalize("customerName"));
        for (Object tagName : tagNames) {
            if (responseList.containsKey(tagName)) {
                List<Map> list = responseList.get(tagName);
                for (Map<String, Object> map : list) {
                    // Either customerName or CustomerName is accepted; entries with neither key
                    // are skipped.
                    Object customerName = map.containsKey("customerName") ? map.get("customerName") : map.containsKey("CustomerName") ? map.get("CustomerName") : null;
                    if (customerName != null) {
                        // Every parent row whose name equals this customer's name gets all of the
                        // entry's keys, prefixed with this product's lower-cased tag; for example,
                        // tag "NCM" turns customerID into ncmCustomerID. Customers with no
                        // matching parent row are dropped, and if the parent did not answer,
                        // nothing is merged.
                        if (returnList.stream().anyMatch((e) -> (e.containsKey(parentProdCustomerKey) && e.get(parentProdCustomerKey).equals(customerName)))) {
                            returnList.stream().filter((e) -> (e.containsKey(parentProdCustomerKey) && e.get(parentProdCustomerKey).equals(customerName))).forEach((e) -> {
                                map.entrySet().forEach((m) -> {
                                    e.<String, Object>put(StringUtils.uncapitalize(tagName.toString().toLowerCase()).concat(StringUtils.capitalize(m.getKey())), m.getValue());
                                });
                            });
                        }
                    }
                }
            }
        }
        return returnList;
    }

    @Override
    public Map<Object, Object> rmmLiveChatCustomerInfo() {
        Map<Object, Object> returnMap = new HashMap<>();
        Map<Long, Object> productIdTagNames = AdsCommonUtilExtn.getAllIntegratedProductIdTagName();
        Set<Long> productIds = productIdTagNames.keySet();
        // The two local build numbers go in first, so a product key that prefixes to the same
        // name, such as buildNumber from tag "RMM" becoming rmmBuildNumber, would overwrite them.
        returnMap.put("rmmBuildNumber", RmmProductLoader.getInstance().getValue("rmm_buildnumber"));
        returnMap.put("rmmFWBuildNumber", RmmProductLoader.getInstance().getValue("rmm_fw_buildnumber"));
        for (Long productId : productIds) {
            try {
                Object tag = productIdTagNames.get(productId);
                RestAPI restAPI = new RestAPI();
                Properties reqParams = new Properties();
				Long apiId = RestAPIUtil.getAPIId(productId, "LIVE_CHAT_CUSTOMER_INFO");
                Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
                if (responseJSON != null && !responseJSON.toString().isEmpty() && responseJSON instanceof JSONObject) {
                    Map<Object, Object> map = CommonUtil.jsonObjectToMap((JSONObject) responseJSON);
                    // Every reply key is prefixed with the lower-cased tag. Collectors.toMap
                    // throws on duplicate prefixed keys (for example "name" and "Name" both give
                    // "tagName") or on null values; the catch then skips that product's whole
                    // reply.
                    returnMap.putAll(map.entrySet().stream().collect(Collectors.toMap(e -> StringUtils.uncapitalize(tag.toString().toLowerCase()).concat(StringUtils.capitalize(String.valueOf(e.getKey()))), e -> e.getValue())));
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting live chat customer info for product :: " + productId, e);
            }
        }
        return returnMap;
    }
    
    @Override
    public List getSystemParams(List<String> paramNames) {
        List systemParams = new LinkedList<>();
        // A null or empty input returns an empty list. Names with no stored value are left out, so
        // the output keeps the input order but may be shorter.
        if (paramNames != null && !paramNames.isEmpty()) {
            for(String paramName : paramNames) {
                String paramValue = SyMUtil.getSyMParameterFromDB(paramName);
                if (paramValue != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("paramName", paramName);
                    jsonObject.put("paramValue", paramValue);
                    systemParams.add(jsonObject);
                }
            }
        }
        return systemParams;
    }
    
    @Override
    public boolean isGettingStartedClosed(Long userID, String gettingStartedParam) {
        // The flag defaults to closed, and any exception before a reassignment leaves it closed. A
        // stored value is read with Boolean.valueOf, so anything other than a case-insensitive
        // "true" counts as open.
        boolean isClosed = true;
        try {
            String storedValue = SyMUtil.getUserParameter(userID, gettingStartedParam);
            if (storedValue != null) {
                isClosed = Boolean.valueOf(storedValue);
            } else {
                // With no stored value, the panel shows as open only when the license reports at
                // least one managed endpoint; zero keeps it closed.
                int managedEndpointsCount = RMMLicenseProvider.getInstance().getRMMLicenseAPI().getManagedEndpointsCount();
                if (managedEndpointsCount > 0) {
                    isClosed = false;
                }
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching getting started status for: " + gettingStartedParam, ex);
        }
        return isClosed;
    }
}
