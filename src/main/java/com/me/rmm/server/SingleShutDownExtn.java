/*
 * Stops integrated products by running each one's ADSShutdown.bat. The input is a JSON array whose
 * quotes may be written as &quot;. Each entry is either an object with `TAG_NAME` and `GUID` or a
 * bare tag string. The install folder comes from the registry by GUID, with special cases for "DC"
 * and for a migrated "OpM" server. Everything runs inside one try block, so an exception on one
 * entry stops the remaining entries and is logged at INFO.
 */
package com.me.rmm.server;

import com.manageengine.ads.startup.actions.SingleShutDown;
import com.manageengine.ads.startup.util.RegistryUtil;
import com.manageengine.ads.startup.util.StartupUtil;
import com.me.rmm.server.util.ServiceUtil;
import com.me.rmm.util.RMMFwUtil;

import java.io.File;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleShutDownExtn extends SingleShutDown {
	
	private static Logger logger = Logger.getLogger("StopLog");
	
    public static void main(String args[]) throws Exception {
    	SingleShutDownExtn shutDownObject=new SingleShutDownExtn();
    	// Needs a JSON product array as the first argument; quotes may be written as &quot;.
    	// Without an argument, main throws.
    	shutDownObject.executeShutDown(args[0]);
    	}

	public void stopServer(){
		// Quotes are &quot; entities, which executeShutDown turns back into double quotes before
		// parsing.
		String productDetails = "[{&quot;TAG_NAME&quot;:&quot;OpM&quot;,&quot;GUID&quot;:&quot;{C85FFCA7-C613-4F4C-AA3B-79D14FD769C6}&quot;}]";
		executeShutDown(productDetails);
	}
	
    public void executeShutDown(String integratedProducts){
    	try{   
    		integratedProducts=integratedProducts.replaceAll("&quot;", "\"");
    		JSONArray productList=new JSONArray(integratedProducts);
    		
    		String executionLocation="bin";
    		String executionCommand="ADSShutdown.bat";
    		
        	for (int i=0;i<productList.length();i++){
        		// For a bare tag string the GUID stays null, so the registry lookup receives null.
        		Object currentObj = productList.get(i);
        		String productTagName=null;
        		String productGUID=null;
        		if(currentObj instanceof JSONObject){
        			JSONObject productDetails=(JSONObject) currentObj;
            		productTagName=(String) productDetails.get("TAG_NAME");
            		productGUID=(String)productDetails.get("GUID");
        		}else{
        			productTagName=(String)currentObj;
        		}
        		String installationPath=RegistryUtil.getInstalledLocation(productGUID);
        		// Here "DC" products are stopped from their ManagementCentral subfolder, e.g. C:\X
        		// becomes C:\X\ManagementCentral.
        		if(productTagName.equals("DC")){
        			installationPath=installationPath+File.separator+"ManagementCentral";
        		}
        		String isMigratedServer=RMMFwUtil.getValueFromRmmParam("Migrated_Server");
        		// On a migrated server the "OpM" entry uses the RMMCentral-Monitoring service path
        		// instead of the registry one. A trailing \bin is cut off, e.g. D:\RMM\bin becomes
        		// D:\RMM.
        		if(isMigratedServer != null && isMigratedServer.equals("true") && productTagName.equals("OpM")){
        			installationPath=ServiceUtil.getInstallationPath("RMMCentral-Monitoring");
        			if(installationPath.endsWith("\\bin"))
        				installationPath=installationPath.substring(0, installationPath.length()-4);
        		}
        		if(installationPath!=null){
        			String targetLocation=installationPath.trim()+File.separator+executionLocation;
        			String batFilePath=installationPath.trim()+File.separator+executionLocation;
        			File scriptFile = new File(targetLocation+File.separator+executionCommand);
        			// Only the script folder moves to bin\adsf when bin has no ADSShutdown.bat.
        			// The second command argument stays the bin folder.
        			if(!scriptFile.exists()){
        				batFilePath=targetLocation+File.separator+"adsf";
        				
        			}
        			String [] command={(batFilePath+File.separator+executionCommand),(targetLocation)};
        			logger.log(Level.INFO, "ProductTagName :: "+productTagName+" - Command : "+Arrays.toString(command));
        			StartupUtil.executeCommand(command);
        			}
        		} 
        	}catch(Exception ex){
        		logger.log(Level.INFO, "Exception in executeShutDown",ex);
        	}
    	}
}
