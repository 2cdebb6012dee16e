/*
 * Keeps one shared instance that holds the license component map and the result arrays for each
 * run; the map is loaded once in a static block. upgradeLicense resets the arrays and walks the
 * product list. For each product that is both a listed component and integrated, it calls
 * LicenseManager to push the license through that product's upgrade API and judges the reply with
 * isLicenseUpdateSuccess. The collected product ids are then written back into the caller's JSON.
 * The other public methods read the same component map to query each component's license details,
 * running status and integration flag.
 */
package com.me.rmm.ads.license;

import com.manageengine.ads.fw.license.LicenseXMLParser;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.CommonUtil;
import com.me.rmm.util.RMMFwUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LicenseHandler {

    private static Logger out = Logger.getLogger("LicenseLogger");
    private JSONArray appliedComponents=null;      // success array
    private JSONArray failedComponents=null;      // failed array
    private JSONArray failedComponentsDetails=null;      // failed components details array
    private JSONArray availableComponents=null;      // Available array
    private JSONArray availableComponentsDetails=null;      // Available components details array
    /**
     * Maps component name to product name. It is filled once by the static block and read by every
     * method that walks or looks up components.
     */
    private JSONObject components= null;
     
    private static LicenseHandler licenseHandler=null;
    
	static{
		 // Runs at class initialization, so the singleton exists and the component map is loaded
		 // before any public method can be reached.
		 getInstance().components = AdsCommonUtilExtn.getLicenseComponents();
    }
    
   private LicenseHandler(){}  

	public static LicenseHandler getInstance() {
		if (licenseHandler == null) {
			licenseHandler = new LicenseHandler();
		}
		return licenseHandler;
   }
    
    /* Applies the updated license file to the integrated component products */
    public  void upgradeLicense(JSONObject licenseJson) throws Exception{
    	
    	 // The arrays are replaced on every call, so ids recorded by a previous upgrade do not
    	 // carry into this one.
    	 appliedComponents=new JSONArray();      // success array
         failedComponents=new JSONArray();      // failed array
         failedComponentsDetails=new JSONArray();      // failed components details array
         availableComponents=new JSONArray();      // available array
         availableComponentsDetails=new JSONArray();      // available components details array
          
        // Errors from applyComponentsLicense are logged and not rethrown, so the caller sees no
        // exception from this step, only the arrays placed into licenseJson.
        try{
            applyComponentsLicense(licenseJson);
           
            
        }catch(Exception ex){
            out.log(Level.SEVERE, "RMMLicense : Exception while upgrading the license file for components", ex);
        }finally{
        	
        	// The finally block writes the three result arrays into licenseJson even after a
        	// failure, so callers read per-product outcomes from the object they passed in.
        	licenseJson.put("appliedComponents", appliedComponents);
        	licenseJson.put("failedComponents", failedComponents);
        	licenseJson.put("failedComponentsDetails", failedComponentsDetails);
        	out.log(Level.INFO, "**********************************************************************");
            out.log(Level.INFO, "RMMLicense : Success Components : {0}", appliedComponents);
            out.log(Level.INFO, "RMMLicense : Failed Components : {0}", failedComponents);
            out.log(Level.INFO, "RMMLicense : Failed Components Details : {0}", failedComponentsDetails);
            out.log(Level.INFO, "**********************************************************************");
        }
    }

    private void applyComponentsLicense(JSONObject licenseJson) throws Exception{
    	
		try {
			
			// Each entry needs COMPONENT_NAME, PRODUCT_NAME and PRODUCT_ID. getString and getLong
			// throw on a missing key, which ends the loop and goes to the outer catch.
			JSONArray productList = RMMFwUtil.getProductList();
			
			out.log(Level.INFO, "RMMLicense : Upgrading license in component products ... ");
			
		    for( int i = 0; i < productList.length(); i++ ) {
	            JSONObject productDetails = productList.getJSONObject(i);
	            String componentName = productDetails.getString("COMPONENT_NAME");
	            String productName = productDetails.getString("PRODUCT_NAME");
	            Long productId = productDetails.getLong("PRODUCT_ID");
	            
	            //check for components present and isProductIntegrated in ADS
	            if (!components.has(componentName) || !AdsCommonUtilExtn.isProductIntegrated(productName)) {
	            	continue;
	            }
	            
	            // A product without the UPGRADE_BUNDLED_LICENSE API keeps a null reply.
	            // isLicenseUpdateSuccess treats that as failure, so the product lands in
	            // failedComponents.
	            Object responseResult = null;
	            boolean isAPIPresent = RestAPIUtil.checkApiExists(productId,"UPGRADE_BUNDLED_LICENSE");
	            try{
	            	if (isAPIPresent) {
	            		responseResult = LicenseManager.applyBundledParentLicense(productId,licenseJson);
	            	}
	            }catch(Exception ex){
	        		out.log(Level.SEVERE, "RMMLicense : Unable to upgrade license for component  in " + componentName, ex);
	        		failedComponents.put(productId.toString());
	                // Returning here ends the loop, so products later in the list are neither
	                // tried nor recorded in any array.
	                return;
	            }
	            
	            //verify license is applied or not
	        	if(!isLicenseUpdateSuccess(productId,responseResult)){
	                out.log(Level.SEVERE,"RMMLicense : Invalid License File! Component Name : "+componentName);
	                failedComponents.put(productId.toString());
	                failedComponentsDetails.put(responseResult);
	                return;
	            }else{
                    out.log(Level.SEVERE,"RMMLicense : License applied successfully for the component: "+componentName);
                    appliedComponents.put(productId.toString());
	         }
   		    
	      }
	      
		}catch(Exception ex){
	        out.log(Level.SEVERE, "RMMLicense : Exception in applyComponentsLicense:", ex);
	        throw ex;
	    } 
   }   

   /*
    * Method to get components name vs license XML
    */
   private JSONObject getComponentsLicense(LicenseXMLParser xmlParser) throws Exception{

        // Builds a map from component name to license text, taken from the parsed license XML.
        // Only enabled components found in the XML are considered.
        JSONObject componentVsLicense=new JSONObject();

       try{

    	   Iterator it = components.keys();
    	   while (it.hasNext()) {
    	   String componentName = (String) it.next();
    	   String productName = components.getString(componentName);
		    JSONObject productDetails = AdsCommonUtilExtn.getADSProductDetails(productName);
		    Long productId = productDetails.getLong("PRODUCT_ID");
		    Boolean isComponentEnabled = productDetails.getBoolean("IS_ENABLED");
		    
		    // The lookup tries the component name first and falls back to the product name. If the
		    // XML lacks the component name but has the product name, the product name's license is
		    // used.
		    String licenseComponentName = productName;
			boolean isComponentNamePresent = false;
		    if (xmlParser.isComponentPresent(componentName)) {
		    	 isComponentNamePresent = true;
		    	 licenseComponentName = componentName;
		    }
			
	    	if((isComponentNamePresent || xmlParser.isComponentPresent(licenseComponentName)) && isComponentEnabled) {
	    		
	    		String componentLicense = xmlParser.getComponentLicense(licenseComponentName);
	    		// An integrated product without a license entry is recorded as failed, with a
	    		// message key. A non-integrated product keeps any license it has, but is marked as
	    		// both available and failed.
	    		if (AdsCommonUtilExtn.isProductIntegrated(productName)) {
	    			if(componentLicense != null){
	    				componentVsLicense.put(componentName,componentLicense);  
	    			}else{
	    				failedComponents.put(productId.toString());
	    				failedComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.invalid_component_license"));
	    			}
	    		}else{

				   if(componentLicense != null)
				    componentVsLicense.put(componentName,componentLicense); 

		  		   availableComponents.put(productId.toString());
		  		   availableComponentsDetails.put(new JSONObject().put(productId.toString(), "ads.header.tab_component.license.component_not_integrated"));
		  		   failedComponents.put(productId.toString());
	    		}
	    	}
    	 } 		

    }catch(Exception ex){
        // Only the message is logged, and whatever was collected so far is returned, so a failure
        // partway through yields a partial map.
        out.log(Level.SEVERE, "RMMLicense : Exception in getComponentsLicense:"+ex.getMessage());
    }
    return componentVsLicense;

}
   
	/**
	 * Success needs a non-empty JSONObject reply. With tag "DC" it also needs licenseUpgradeStatus
	 * set to true; with tag "OpManager" a message key is enough; any other tag yields false. A
	 * string reply, such as the empty default from LicenseManager, always fails.
	 */
	private boolean isLicenseUpdateSuccess(Long productId, Object responseResult) throws Exception {
		Boolean status = false;
		if (responseResult != null && !responseResult.toString().isEmpty() && responseResult instanceof JSONObject) {
			JSONObject responseJson = (JSONObject) responseResult;
			String apiType = AdsCommonUtilExtn.getProductTagName(productId);
			if (apiType.equalsIgnoreCase("DC")) {
				if (responseJson.has("licenseUpgradeStatus") && responseJson.getBoolean("licenseUpgradeStatus")) {
					status = true;
				}
			}
			if (apiType.equalsIgnoreCase("OpManager")) {
				if (responseJson.has("message")) {
					status = true;
				}
			}
		}
		return status;
	}   


    /**
     * Calls the product's GET_LICENSE_DETAILS API with an X-Customer header of "1" and returns the
     * JSON reply. Any exception is logged and yields null.
     */
    public JSONObject getComponentDetails(Long productId) {

        JSONObject responseResult = null;
        try {
            Long apiId = RestAPIUtil.getAPIId(productId, "GET_LICENSE_DETAILS");
            Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
            RestAPI api = new RestAPI();
            headerProps.setProperty("X-Customer", "1");
            api.execute(productId, "GET_LICENSE_DETAILS", new Properties(), headerProps);
            responseResult = api.getResponseJSON();
            out.log(Level.FINE, responseResult.toString());
        } catch (Exception ex) {
            out.log(Level.SEVERE, "RMMLicense : Exception in getting license details", ex);
        }
        return responseResult;
    }

    /**
     * Returns a map from component name to a map of that component's license details plus
     * RUNNING_STATUS and IS_INTEGRATED. Details are fetched only for components whose settings
     * mark them integrated; the others get just those two keys.
     */
    public Map getLicenseComponentDetails(){
    	Map componentsDetails = new HashMap<>();
    	try {
        
        JSONObject settings = JumpToHandler.getProductSettingsWOPC();
        Set<String> componentNames = CommonUtil.jsonObjectToMap(components).keySet();
            for (String componentName : componentNames) {
                try {
                    JSONObject productInfo = AdsCommonUtilExtn.getADSProductDetails(components.getString(componentName));
                    Long priorityId = productInfo.getLong("PRIORITY_ID");
                    Long productId = productInfo.getLong("PRODUCT_ID");
                    // Settings are keyed by the product's PRIORITY_ID as a string. A component
                    // with no entry throws, is logged by the inner catch and is left out of the
                    // result, while the rest continue.
                    JSONObject productDetails = settings.getJSONObject(priorityId + "");
                    JSONObject responseResult = null;
                    if (productDetails.has("IS_INTEGRATED") && productDetails.getBoolean("IS_INTEGRATED") == true) {
                        responseResult = getComponentDetails(productId);
                    }
                    responseResult = (responseResult == null) ? new JSONObject() : responseResult;
                    responseResult.put("RUNNING_STATUS", JumpToHandler.testConnection(AdsCommonUtilExtn.getProductURL(productInfo.getLong("PRODUCT_ID")), 2500));
                    responseResult.put("IS_INTEGRATED", (productDetails.has("IS_INTEGRATED") ? productDetails
                                .getBoolean("IS_INTEGRATED") : false));
                    componentsDetails.put(componentName, CommonUtil.jsonObjectToMap(responseResult));
                } catch (Exception ex) {
                    out.log(Level.SEVERE, "RMMLicense : Error occured while fetching License Details of Component : " + componentName, ex);
                }
            }

     

        } catch (Exception ex) {
            out.log(Level.SEVERE, "RMMLicense : Exception in fetching License Details of Component", ex);
        }
        return componentsDetails;

    }


    /**
     * Builds one map per component with RUNNING_STATUS, IS_INTEGRATED and PRODUCT_ID, but makes no
     * license API call. Settings come from getProductSettingsWOC instead of
     * getProductSettingsWOPC, and a failing component is logged and skipped.
     */
    public List checkforRunningStatus() {
	List statusList = new ArrayList<>();
	try {
	JSONObject settings = JumpToHandler.getProductSettingsWOC(null);
	Set<String> componentNames = CommonUtil.jsonObjectToMap(components).keySet();
	    for (String componentName : componentNames) {
	        try {
	            JSONObject productInfo = AdsCommonUtilExtn.getADSProductDetails(components.getString(componentName));
	            Long priorityId = productInfo.getLong("PRIORITY_ID");
	            Long productId = productInfo.getLong("PRODUCT_ID");
	            JSONObject productDetails = settings.getJSONObject(priorityId + "");
	            Map responseResult = null;
	            responseResult = (responseResult == null) ? new HashMap<>() : responseResult;
		    responseResult.put("RUNNING_STATUS", JumpToHandler.testConnection(AdsCommonUtilExtn.getProductURL(productInfo.getLong("PRODUCT_ID")), 2500));
		    responseResult.put("IS_INTEGRATED", (productDetails.has("IS_INTEGRATED") ? productDetails.getBoolean("IS_INTEGRATED") : false));
		    responseResult.put("PRODUCT_ID",productId);
		    statusList.add(responseResult);
	        } catch (Exception ex) {
            out.log(Level.SEVERE, "RMMLicense : Error occured while fetching running status Details of Component : " + componentName, ex);
        	}
   	   } 
    } catch (Exception ex) {
        out.log(Level.SEVERE, "RMMLicense : Exception in fetching running status Details", ex);
    	}
    return statusList;
    }
}
