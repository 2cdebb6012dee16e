/*
 * Sends a license file to one product's bundled-license upgrade API and returns the raw reply.
 * LicenseHandler calls this for each integrated component and decides success from what comes
 * back. The request form depends on the product tag: "DC" sends the numeric file id as a
 * parameter, while "OpManager" uploads the file itself as multipart form data.
 */
package com.me.rmm.ads.license;

import com.manageengine.ads.fw.util.CommonUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class LicenseManager {

	 private static Logger logger = Logger.getLogger("LicenseLogger");
    
	 public LicenseManager() throws Exception {
	    }
    
 	 /*
 	  * Calls the product's license upgrade API (DC or OpManager)
 	  */
    	public static Object applyBundledParentLicense(Long productId,JSONObject licenseJson) throws Exception{
    		// Starts as an empty string, so a product whose tag matches neither branch, or whose
    		// checks below fail, returns "" and is judged a failure by the caller.
    		Object responseResult = "";
    		String productTag = CommonUtil.getProductTagName(productId);
    		Properties params=new Properties();
    		// licenseFile must be present, since opt returns null for a missing key and trim would
    		// then throw. A non-numeric fileID makes parseLong throw.
    		String appliedLicensePath = (String) licenseJson.opt("licenseFile");
    		String trimmedLicensePath = appliedLicensePath.trim();
    		File appliedLicense = new File(trimmedLicensePath);
    		String fileIDString = String.valueOf(licenseJson.get("fileID"));
    		Long fileID = Long.parseLong(fileIDString);
    		RestAPI api = new RestAPI();    		
        	Long apiId = RestAPIUtil.getAPIId(productId, "UPGRADE_BUNDLED_LICENSE"); 
        	Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
    		if (appliedLicense.exists() && (fileID != null) && RestAPIUtil.checkApiExists(productId, "UPGRADE_BUNDLED_LICENSE")) {
    			if (productTag.equalsIgnoreCase("DC")) {	
    				params.put("fileID", fileID);
    				headerProps.setProperty("X-Customer", "All");
    				responseResult = api.execute(productId, apiId, params, headerProps, true);
    			}
    			if (productTag.equalsIgnoreCase("OpManager")) {	
    				// The boundary named in this header is "ss", the same value passed to execute
    				// as its last argument; a multipart body must be split by the boundary its
    				// header declares.
    				headerProps.put("Content-Type","multipart/form-data; boundary=ss");
    				responseResult = api.execute(productId, "UPGRADE_BUNDLED_LICENSE", new Properties(),headerProps, "licenseFile", appliedLicense, "ss");
    			}
    			logger.log(Level.INFO, "RMMLicense : applyBundledParentLicense(" + productTag + ") : responseResult : " + responseResult);
    			return responseResult;
    		} else {
    			logger.log(Level.SEVERE, "RMMLicense : Unable to applyBundledParentLicense(" + productTag + ")");
    		}
    		return responseResult;
    	}
}
