/*
 * Builds the support page data by calling the parent product's GET_SUPPORT_TAB REST API and
 * flattening the JSON reply into a map. When the reply reports demo mode, host, directory, server
 * name and database details are removed first. Any productInfo entry then gets the local product
 * info merged in. Build history is read straight from the DAO.
 */
package com.me.rmm.server.api.v1.service;

import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.factory.RMMSupportService;
import com.me.rmm.server.dao.SupportDao;
import com.me.rmm.util.CommonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RMMSupportServiceImpl implements RMMSupportService {
	private static Logger logger = Logger.getLogger("RMMLogger");
	
	private SupportDao supportDao = new SupportDao();

	@Override
	public Map getSupportPageDetails(){
		Map responseMap = new HashMap();
		Long productId = AdsCommonUtilExtn.getParentProductId();
		try {
			RestAPI restAPI = new RestAPI();
			Properties reqParams = new Properties();
			Long apiId = RestAPIUtil.getAPIId(productId, "GET_SUPPORT_TAB");
			Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
			Object responseJSON = restAPI.execute(productId, apiId, reqParams, headerProps);
			// Only a non-empty JSONObject reply is used; a null, empty or non-JSON reply leaves
			// the map empty.
			if(responseJSON != null && !responseJSON.toString().isEmpty() && responseJSON instanceof JSONObject) {
				JSONObject jsonObject = (JSONObject)responseJSON;
				if(jsonObject.length() != 0) {
					// getBoolean throws JSONException when isDemoMode is absent or not a boolean,
					// so the catch below returns an empty map.
					Boolean isDemoMode = jsonObject.getBoolean("isDemoMode");
					if(isDemoMode)
						removeSensitiveInfo(jsonObject);
					responseMap.putAll(CommonUtil.jsonObjectToMap(jsonObject));
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error in getting support tab API in the product :: "+ productId, e);
		}
		// Runs even after a failure, where the empty map makes it a no-op; local product info
		// overwrites remote keys with the same name.
		responseMap.computeIfPresent("productInfo", (key,val) -> {
			if(val instanceof Map) {
				((Map)val).putAll(RmmProductLoader.getInstance().getProductInfo());
			}
			return val;
		});
		return responseMap;
	}

	/**
	 * Mutates the reply in place; a missing systemInfo or serverInfo throws and the caller's catch
	 * turns that into an empty result.
	 */
	private void removeSensitiveInfo(JSONObject jsonObject) {
		jsonObject.getJSONObject("systemInfo").remove("hostName");
		jsonObject.getJSONObject("serverInfo").remove("workingDirectory");
		jsonObject.remove("serverName");
		jsonObject.remove("databaseInfo");
	}

	@Override
	public List getBuildHistory() throws RMMException {
		return supportDao.getBuildHistory();
	}
	
}
