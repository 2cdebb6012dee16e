/*
 * Exposes the security add-on's license state by fetching DC license details over the REST API and
 * returning its secAddon section as a map. The add-on is not count-based. The BSP check reads the
 * isEnabled flag either from that section or from a map that wraps it.
 */
package com.me.rmm.license.addons.impl;

import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.license.addons.core.RMMAddonImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONObject;

public class RMMSecAddonImpl extends RMMAddonImpl {

    @Override
    public Map<String, Object> getLicenseDetails() {
		Long productId = AdsCommonUtilExtn.getProductIdByTagName("DC");
        JSONObject jsonObject = null;
        JSONObject responseObject  =  null;
		// Any failure in the call is logged and swallowed, so callers get an empty map instead of
		// an exception.
		try {
             RestAPI restAPI = new RestAPI();
             Properties reqParams = new Properties();
             Long apiId = RestAPIUtil.getAPIId(productId, "GET_LICENSE_DETAILS");
             Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
             Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
             if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                if (responseJSON instanceof JSONObject) {
                    jsonObject = (JSONObject) responseJSON;
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in getting SecAddon", e);
        }
		if(jsonObject != null && jsonObject.length() != 0 && jsonObject.has("secAddon")){
            responseObject = jsonObject.getJSONObject("secAddon");
        }
        return responseObject != null ? responseObject.toMap() : new HashMap<>();
    }
    @Override
    public Boolean isCountBased() {
         return false;
    }
    
    public boolean isSecurityAddonUINotApplicable() {
        boolean isBSPPage = false;
        // getLicenseDetails returns the inner secAddon map, so isBSPEnabled takes its top-level
        // isEnabled branch here.
        isBSPPage = isBSPEnabled(this.getLicenseDetails());
        return isBSPPage;
 
    }
    public static Boolean isBSPEnabled(Map<String, Object> addOnDetails)
    {
         boolean isBSPEnabled  =  false;
         // A map with a secAddon key wins over a top-level isEnabled. An empty map or a missing
         // flag gives false.
         if(addOnDetails.size() != 0 && addOnDetails.containsKey("secAddon")){
             Map<String,Object> secAddon  =  (Map<String, Object>) addOnDetails.get("secAddon");
             if(secAddon.containsKey("isEnabled")){
                 isBSPEnabled =  (Boolean) secAddon.get("isEnabled");
             }
         }else if(addOnDetails.size() != 0 && addOnDetails.containsKey("isEnabled")){
             isBSPEnabled =  (Boolean) addOnDetails.get("isEnabled");
         }
         return isBSPEnabled;
    }
   
}
