/*
 * Builds the admin settings data for an RMM user and saves security settings through the parent
 * product's REST API. getGeneralSettingsList parses each module JSON file into at most one section
 * with its pages, and keeps a section or page only if validateJsonData accepts it.
 * validateJsonData passes only when the role, product code, product type, license type, license
 * version and reflective custom checks all pass. getRmmAdminTabComponents turns database tab rows
 * into maps, filling in host, protocol and port for integrated products, then filters the result
 * by write role. saveSecuritySettings forwards a map to the parent product and turns every failure
 * into an RMMException.
 */
package com.me.rmm.server.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.dc.DcApiErrorHandling;
import com.me.rmm.server.api.v1.factory.RMMAdminSettingsService;
import com.me.rmm.server.api.v1.model.RMMUser;
import com.me.rmm.server.dao.AdminSettingsDao;
import com.me.rmm.server.util.AdminUtil;
import com.me.rmm.util.CommonUtil;

import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RMMAdminSettingsServiceImpl implements RMMAdminSettingsService {

    private AdminUtil adminUtil = new AdminUtil();
    private static Logger logger = Logger.getLogger("RMMLogger");
    private AdminSettingsDao adminSettingsDao = new AdminSettingsDao();

    /**
     * Returns one LinkedHashMap per module file, in file order, holding name, resolved
     * displayName, icon, an optional isNew flag and its pages. A section is kept only if its
     * sectionDetails validate, at least one page survives, and its name, displayName and
     * sectionIcon are all non-empty. A parse error or cast failure in one file is logged and only
     * that file is dropped.
     */
    @Override
    public List getGeneralSettingsList(RMMUser user) {
        List allowedSectionList = new LinkedList();
        List<FileReader> moduleFiles = adminUtil.getModuleFiles();
        for (FileReader file : moduleFiles) {
            Map<String, Object> sectionDetailsMap = new LinkedHashMap();
            // try-with-resources closes each reader after its file is handled, including when
            // parsing throws.
            try (file) {
                JSONParser jsonParser = new JSONParser();
                JSONObject modulesJSON = (JSONObject) jsonParser.parse(file);
                //sectionDetails
                if (modulesJSON.containsKey("sectionDetails")) {
                    JSONObject sectionDetails = (JSONObject) modulesJSON.get("sectionDetails");
                    if (validateJsonData(sectionDetails, user)) {
                        //sectionPages
                        List<Map<String, String>> sectionPageList = new LinkedList();
                        if (modulesJSON.containsKey("sectionPages")) {
                            // The sectionPages value is turned back into text and parsed again, so
                            // it is read as a JSON array whether it was stored as an array or as
                            // array text.
                            JSONArray sectionPages = (JSONArray) jsonParser.parse(modulesJSON.get("sectionPages").toString());
                            Iterator it = sectionPages.iterator();
                            while (it.hasNext()) {
                                Map<String, String> sectionPagesDetailsMap = new LinkedHashMap();
                                JSONObject sectionPageDetails = (JSONObject) it.next();

                                if (validateJsonData(sectionPageDetails, user)) {
                                    String name = (String) sectionPageDetails.get("name");
                                    String displayName = (String) sectionPageDetails.get("displayName");
                                    String pageIcon = (String) sectionPageDetails.get("pageIcon");
                                    String pageURL = (String) sectionPageDetails.get("pageURL");
                                    String pageRoute = (String) sectionPageDetails.get("route");
                                    String isNew = (String) sectionPageDetails.get("isNew");
                                    // A page needs non-empty name, displayName and pageIcon;
                                    // displayName is an I18N key that is resolved to the message
                                    // on the next lines.
                                    if (name != null && !name.isEmpty() && displayName != null && !displayName.isEmpty() && pageIcon != null && !pageIcon.isEmpty()) {
                                        sectionPagesDetailsMap.put("name", name);
                                        sectionPagesDetailsMap.put("displayName", I18N.getMsg(displayName, new Object[0]));
                                        sectionPagesDetailsMap.put("icon", pageIcon);
                                        // A route takes precedence over a URL, and a page with
                                        // neither is never added to the list, even though its map
                                        // was filled.
                                        if (pageRoute != null && !pageRoute.isEmpty()) {
                                            sectionPagesDetailsMap.put("route", pageRoute);
                                            sectionPageList.add(sectionPagesDetailsMap);
                                        } else if (pageURL != null && !pageURL.isEmpty()) {
                                            sectionPagesDetailsMap.put("url", pageURL);
                                            sectionPageList.add(sectionPagesDetailsMap);
                                        }
                                        // The flag is put after the map was added, and it still
                                        // shows in the list because the list holds the same map
                                        // object.
                                        if (isNew != null && isNew.equalsIgnoreCase("true")) {
                                            sectionPagesDetailsMap.put("isNew", "true");
                                        }
                                    }
                                }
                            }
                        }
                        // With no accepted pages the section is dropped, even when its own details
                        // passed validation.
                        if (!sectionPageList.isEmpty()) {
                            String sectionName = (String) sectionDetails.get("name");
                            String displayName = (String) sectionDetails.get("displayName");
                            String sectionIcon = (String) sectionDetails.get("sectionIcon");
                            String isNew = (String) sectionDetails.get("isNew");
                            if (sectionName != null && !sectionName.isEmpty() && displayName != null && !displayName.isEmpty() && sectionIcon != null && !sectionIcon.isEmpty()) {
                                sectionDetailsMap.put("name", sectionName);
                                sectionDetailsMap.put("displayName", I18N.getMsg(displayName, new Object[0]));
                                sectionDetailsMap.put("icon", sectionIcon);
                                if (isNew != null && isNew.equalsIgnoreCase("true")) {
                                    sectionDetailsMap.put("isNew", "true");
                                }
                                sectionDetailsMap.put("pages", sectionPageList);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting RMM admin general settings", e);
            }
            // The map stays empty when validation failed, required section fields were missing or
            // the file threw, so such a file adds nothing.
            if (!sectionDetailsMap.isEmpty()) {
                allowedSectionList.add(sectionDetailsMap);
            }
        }
        return allowedSectionList;
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so the custom check class is only
     * instantiated once every earlier check has passed. A null or empty object is always rejected.
     * The current product and license values are fetched again on every call.
     */
    private boolean validateJsonData(JSONObject sectionDetails, RMMUser user) {
        boolean allowedCheck = false;
        String productCode = ProductUrlLoader.getInstance().getValue("productcode");
        String productType = LicenseProvider.getInstance().getProductType();
        String licenseType = LicenseProvider.getInstance().getLicenseType();
        String licenseVersion = LicenseProvider.getInstance().getLicenseVersion();
        if (sectionDetails != null && !sectionDetails.isEmpty()) {
            if (roleCheck((String) sectionDetails.get("roles"), (String) sectionDetails.get("multiRoleCheck"), user)) {
                if (validateData((String) sectionDetails.get("productCode"), (String) sectionDetails.get("isProductCodeNegation"), productCode)) {
                    if (validateData((String) sectionDetails.get("productType"), (String) sectionDetails.get("isProductTypeNegation"), productType)) {
                        if (validateData((String) sectionDetails.get("licenseType"), (String) sectionDetails.get("isLicenseTypeNegation"), licenseType)) {
                            if (validateData((String) sectionDetails.get("licenseVersion"), (String) sectionDetails.get("isLicenseVersionNegation"), licenseVersion)) {
                                if (customCheck((String) sectionDetails.get("customCheckClass"), (String) sectionDetails.get("customCheckMethod"))) {
                                    allowedCheck = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return allowedCheck;
    }

    /**
     * The roles value is a comma-separated list, and its parts are not trimmed. With
     * multiRoleCheck "true" the user needs every role; otherwise one role is enough. For example,
     * with roles "A,B" and a user holding only B, the any-mode gives false then true and returns
     * true, while all-mode stops at A and returns false. A null or empty roles value lets every
     * user through.
     */
    private boolean roleCheck(String roles, String multiRoleCheck, RMMUser user) {
        boolean isValid = false;
        if (roles != null && !roles.isEmpty()) {
            String[] rolesArray = roles.split(",");
            for (String role : rolesArray) {
                if (multiRoleCheck != null && multiRoleCheck.equalsIgnoreCase("true")) {
                    if (!user.isUserInRole(role)) {
                        isValid = false;
                        break;
                    } else {
                        isValid = true;
                    }
                } else {
                    if (user.isUserInRole(role)) {
                        isValid = true;
                        break;
                    } else {
                        isValid = false;
                    }
                }
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * The key is a comma-separated list compared case-insensitively with the current value. For
     * example, key "X,Y" with value "y" matches and gives true, and with keyNegate "true" the
     * result flips to false. A null current value never matches, so it passes only when the key is
     * negated. A null or empty key passes whatever the negation flag says.
     */
    private boolean validateData(String key, String keyNegate, String valueComparator) {
        boolean isValid = false;
        if (key != null && !key.isEmpty()) {
            String[] dataArray = key.split(",");
            for (String data : dataArray) {
                if (valueComparator != null && valueComparator.equalsIgnoreCase(data)) {
                    isValid = true;
                    break;
                }
            }
            if (keyNegate != null && keyNegate.equalsIgnoreCase("true")) {
                isValid = !isValid;
            }
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * The class is created with its no-argument constructor and the named no-argument method is
     * invoked; its result must be a Boolean. getDeclaredMethod only finds methods declared on that
     * class itself. A missing class or method, or a null result (which fails when unboxed), is
     * logged and rejects the entry. If either the class or the method name is absent, the check
     * passes.
     */
    private boolean customCheck(String customCheckClass, String customCheckMethod) {
        if (customCheckClass != null && !customCheckClass.isEmpty() && customCheckMethod != null && !customCheckMethod.isEmpty()) {
            try {
                Object classObject = Class.forName(customCheckClass).newInstance();
                if (classObject == null) {
                    return true;
                }
                Method method = classObject.getClass().getDeclaredMethod(customCheckMethod);
                return (Boolean) method.invoke(classObject);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in custom check class - " + customCheckClass, e);
                return false;
            }
        }
        return true;
    }

    /**
     * A user whose role name is "Read only Technician", or who has no login ID, gets an empty
     * list. Otherwise each RmmAdminTab row becomes a Hashtable. A failure part way through,
     * including the NullPointerException that Hashtable.put throws for a null value, is logged and
     * keeps the tabs built before it.
     */
    @Override
    public List getRmmAdminTabComponents(RMMUser rmmUser, String scheme) {
        List<Hashtable<String, Object>> returnList = new ArrayList();
        Long loginID = rmmUser.getLoginID();
        boolean isAuthorized = rmmUser.isUserInRole("CA_Write");
        if (!rmmUser.getRoleName().equals("Read only Technician") && loginID != null) {
            try {
                DataObject tabComponentsDO = adminSettingsDao.getRmmAdminTabComponents(loginID);
                if (tabComponentsDO != null && !tabComponentsDO.isEmpty()) {
                    Iterator rmmAdminTabItr = tabComponentsDO.getRows("RmmAdminTab");
                    while (rmmAdminTabItr.hasNext()) {
                        String domainUrl = new String();
                        String frameUrl = new String();
                        Hashtable<String, Object> hashtable = new Hashtable<>();
                        Row rmmAdminTab = (Row) rmmAdminTabItr.next();
                        String url = String.valueOf(rmmAdminTab.get("URL"));
                        Boolean isIntegratedProduct = (Boolean) rmmAdminTab.get("IS_INTEGRATED_PRODUCT");
                        String displayNameKey = (String) rmmAdminTab.get("TAB_DISPLAY_NAME");
                        String displayName = I18N.getMsg(displayNameKey, new Object[0]);

                        hashtable.put("tabName", rmmAdminTab.get("TAB_NAME"));
                        hashtable.put("displayName", displayName);
                        hashtable.put("isIntegratedProduct", isIntegratedProduct);

                        if (isIntegratedProduct) {
                            Long productId = (Long) rmmAdminTab.get("PRODUCT_ID");
                            // The product rows are looked up by product id in the same DataObject
                            // as the tab rows, so they must have been loaded with it. A missing
                            // row makes the following get calls throw, which ends the loop.
                            Criteria productsCrit = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
                            Criteria productDetailsCrit = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, QueryConstants.EQUAL);

                            Row adsProducts = tabComponentsDO.getRow("ADSProducts", productsCrit);
                            Row adsProductDetails = tabComponentsDO.getRow("ADSProductDetails", productDetailsCrit);

                            String iconDisplayNameKey = (String) adsProducts.get("ICON_DISPLAY_NAME");
                            String iconDisplayName = I18N.getMsg(iconDisplayNameKey, new Object[0]);
                            String protocol = adsProductDetails.get("PROTOCOL").toString();
                            Integer port = Integer.valueOf(adsProductDetails.get("PORT").toString());
                            hashtable.put("tabDisplayName", adsProducts.get("DISPLAY_NAME"));
                            // For integrated products, the product's icon display name replaces
                            // the tab's own display name.
                            hashtable.put("displayName", iconDisplayName);
                            hashtable.put("host", adsProductDetails.get("HOST"));
                            // When the page is served over https but the product is set to http,
                            // the product is asked for its HTTPS port. For example, http on port
                            // 8020 with a response of httpsPort 8383 becomes https on 8383. If the
                            // call fails, only a warning is logged and the stored protocol and
                            // port are kept.
                            if (scheme.equals("https") && protocol.equals("http")) {
                                RestAPI restAPI = new RestAPI();
                                Long apiID = RestAPIUtil.getAPIId(productId, "GET_WEB_SERVER_PORT");
                                try {
                                    restAPI.execute(apiID, new Properties());
                                    org.json.JSONObject resp = (org.json.JSONObject) restAPI.getResponseObject();
                                    protocol = "https";
                                    port = Integer.valueOf(resp.get("httpsPort").toString());
                                } catch (Exception exception) {
                                    logger.log(Level.WARNING, "Error getting web server port from product :: " + iconDisplayName, exception);
                                }
                            }
                            hashtable.put("protocol", protocol);
                            hashtable.put("port", port);

                            // Non-integrated tabs keep empty frameUrl and domain strings, so their
                            // url is the stored URL unchanged.
                            frameUrl = String.valueOf(rmmAdminTab.get("FRAME_URL"));
                            domainUrl = AdsCommonUtilExtn.constructURL(protocol, String.valueOf(adsProductDetails.get("HOST")), port.intValue());
                        }

                        if (frameUrl != null && !frameUrl.isEmpty()) {
                            // For example, a URL of "/a.do" with frameUrl "p1" becomes "/a.do#p1".
                            hashtable.put("url", url + "#" + frameUrl);
                        } else {
                            hashtable.put("url", url);
                        }
                        hashtable.put("frameUrl", frameUrl);
                        hashtable.put("domain", domainUrl);
                        returnList.add(hashtable);
                    }
                }
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "DataAccess Error in getting RMM admin tab components", e);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error in getting RMM admin tab components", e);
            }
        }
        // The role filter applies to the tabs built so far, after an error too.
        if (isAuthorized) {
            return returnList;
        } else {
            // Without CA_Write, only the tab whose tabName is "dcAdmin" is returned.
            return returnList.stream().filter(map -> "dcAdmin".equals(map.get("tabName"))).collect(Collectors.toList());
        }
    }

    /**
     * The given map is copied into the request parameters, and X-Customer is added to the headers
     * configured for the SAVE_SECURITY_SETTINGS API before it is called on the parent product. A
     * null or "Failed" response check hands the response to DcApiErrorHandling.throwRMMException.
     * An RMMException propagates unchanged; any other exception is logged and replaced by
     * RMMException with code "1111001".
     */
    @Override
    public Map saveSecuritySettings(String customerID, Map saveSecuritySettingsDetails) throws RMMException {
        Long parentProductId = AdsCommonUtilExtn.getParentProductId();
        try {
            RestAPI restAPI = new RestAPI();
            Properties reqParams = new Properties();
            reqParams.putAll(saveSecuritySettingsDetails);
            Long apiId = RestAPIUtil.getAPIId(parentProductId, "SAVE_SECURITY_SETTINGS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            headerProps.put("X-Customer", customerID);
            Object responseJSON = restAPI.execute(parentProductId, apiId, reqParams, headerProps, true);
            String responseCheck = RmmApiErrorHandling.apiResponseCheck(parentProductId, responseJSON);
            if (responseCheck == null || responseCheck.equals("Failed")) {
                DcApiErrorHandling.throwRMMException(responseJSON);
            }
            // The response must be an org.json.JSONObject; any other type fails the cast and ends
            // in the generic RMMException.
            return CommonUtil.jsonObjectToMap((org.json.JSONObject) responseJSON);
        } catch (RMMException e) {
            throw e;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in saving Security settings for product :: " + AdsCommonUtilExtn.getProductName(parentProductId), e);
            throw new RMMException("1111001");
        }
    }
}
