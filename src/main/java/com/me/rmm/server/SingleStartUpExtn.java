/*
 * Starts integrated products. `startIntegratedProducts` encodes the product list and hands it to
 * SingleStartup.bat under the server's bin\adsf. `executeStartUp` decodes such a list and runs
 * each product's ADSStartup.bat. The startup mode passed to every script comes from
 * `isRunningAsService`, which asks wrapper.exe whether the service is running. The per-product
 * install-path rules (registry GUID, "DC" subfolder, migrated "OpM" service path) mirror the
 * shutdown class.
 */
package com.me.rmm.server;

import com.manageengine.ads.startup.util.RegistryUtil;
import com.manageengine.ads.startup.util.StartupUtil;
import com.me.rmm.server.util.ServiceUtil;
import com.me.rmm.util.RMMFwUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SingleStartUpExtn {
private static Logger logger = Logger.getLogger("StartLog");
	
	public static void startIntegratedProducts(String integratedProducts){
		// Reverses the decoding in executeStartUp so the list passes as one command argument, e.g.
		// {"TAG_NAME":"OpM"} becomes {&quot;TAG_NAME&quot;:&quot;OpM&quot;}.
		integratedProducts = integratedProducts.replaceAll("\"", "&quot;");
		String serverHome = new File(System.getProperty("server.home")).getAbsolutePath();
		// Removes the first "\bin\.." from the absolute server home, e.g. C:\App\bin\.. becomes
		// C:\App, because `getAbsolutePath` does not collapse "..".
		String homeDir = serverHome.replaceFirst("\\\\bin\\\\\\.\\.", "");
		try {   
    		
    		String executionLocation="bin";
    		String startUpBatFileName="SingleStartup.bat";
    		
    		executionLocation=homeDir+File.separator+executionLocation;
			// The arguments are the script path, the bin folder and the encoded product list.
			String [] command={(executionLocation+File.separator+"adsf"+File.separator+startUpBatFileName),(executionLocation),(integratedProducts)};
			logger.log(Level.INFO, "Command : "+Arrays.toString(command));
			StartupUtil.executeCommand(command);
    	}catch(Exception e){
    		logger.log(Level.INFO,"Exception in integrated products startup "+e.getMessage());
    	}
	}
	
/**
 * Uses a fixed one-product list. `main` calls this and ignores its arguments.
 */
public void startServer(){
		
		String productDetails = "[{&quot;TAG_NAME&quot;:&quot;OpM&quot;,&quot;GUID&quot;:&quot;{C85FFCA7-C613-4F4C-AA3B-79D14FD769C6}&quot;}]";
		executeStartUp(productDetails);
	}
	
    public static void main(String args[]) throws Exception {
    	SingleStartUpExtn startUpObject=new SingleStartUpExtn();
    	startUpObject.startServer();
    	}
    
    
    public void executeStartUp(String integratedProducts){
    	try{   
    		integratedProducts=integratedProducts.replaceAll("&quot;", "\"");
    		JSONArray productList=new JSONArray(integratedProducts);
    		
    		String executionLocation="bin";
    		String executionCommand="ADSStartup.bat";
    		
    		String startupMode;
    		
    		// The mode is computed once, before the loop, so every product gets the same value.
    		// Passing null runs wrapper.exe in the current working directory.
    		if(isRunningAsService(null)){
    			startupMode = "service";
    		}
    		else {
    			startupMode = "console";
    		}
    		
        	for (int i=0;i<productList.length();i++){
        		Object currentObj = productList.get(i);
        		String productTagName=null;
        		String productGUID=null;
        		String showGUI="false";
        		if(currentObj instanceof JSONObject){
        			JSONObject productDetails=(JSONObject) currentObj;
            		productTagName=(String) productDetails.get("TAG_NAME");
            		// `SHOW_SPLASHSCREEN` must be a string. Any other JSON type fails the cast,
            		// and the outer catch then ends the loop.
            		showGUI=productDetails.has("SHOW_SPLASHSCREEN")?(String)productDetails.get("SHOW_SPLASHSCREEN"):"false";
            		productGUID=(String)productDetails.get("GUID");
        		}else{
        			productTagName=(String)currentObj;
        		}
        		String installationPath=RegistryUtil.getInstalledLocation(productGUID);
        		if(productTagName.equals("DC")){
        			installationPath=installationPath+File.separator+"ManagementCentral";
        		}
        		
        		String isMigratedServer=RMMFwUtil.getValueFromRmmParam("Migrated_Server");
        		if(isMigratedServer != null && isMigratedServer.equals("true") && productTagName.equals("OpM")){
        			installationPath=ServiceUtil.getInstallationPath("RMMCentral-Monitoring");
        			if(installationPath.endsWith("\\bin"))
        				installationPath=installationPath.substring(0, installationPath.length()-4);
        		}
        		
        		if(installationPath!=null){
        			String targetLocation=installationPath.trim()+File.separator+executionLocation;
        			File scriptFile = new File(targetLocation+File.separator+executionCommand);
        			if(!scriptFile.exists()){
        				// Unlike the shutdown code, this moves `targetLocation` itself, so both
        				// the script path and the folder argument point to bin\adsf.
        				targetLocation=targetLocation+File.separator+"adsf";
        				
        			}
        			// The script receives its folder, "service" or "console", and the
        			// splash-screen flag.
        			String [] command={(targetLocation+File.separator+executionCommand),(targetLocation),(startupMode),(showGUI)};
        			logger.log(Level.INFO, "ProductTagName :: "+productTagName+" - Command : "+Arrays.toString(command));
        			StartupUtil.executeCommand(command);
        			}
        		} 
        	}catch(Exception ex){
        		logger.log(Level.INFO,ex.getMessage());
        	}
    	}
    
    public static boolean isRunningAsService(String homeDir){
        	try {
        		String line=null;
        		Process startUpModequery=null;
        		// This relative path resolves against the process's working directory: `homeDir`
        		// when given, otherwise the current directory.
        		String wrapConf = ".."+File.separator+"conf"+File.separator+"wrapper.conf";
        		boolean isRunningFlag=false;
        		if(homeDir == null)
        			startUpModequery = Runtime.getRuntime().exec("wrapper.exe -q \""+wrapConf+"\"");
        		else
        			startUpModequery = Runtime.getRuntime().exec("wrapper.exe -q \""+wrapConf+"\"",null,new File(homeDir));
        		BufferedReader in = new BufferedReader(
        				new InputStreamReader(startUpModequery.getInputStream()));
        		// Stops at the first line containing "Running: Yes". Output without it yields
        		// false.
        		while ((line = in.readLine()) != null) {
        			if(line.contains("Running: Yes")){
        				isRunningFlag = true;
        				break;
        			}
        		}
        		in.close();
        		startUpModequery.destroy();
        		return isRunningFlag;
        	} catch (Exception e){
        		e.printStackTrace();
        	}
        		return false;
        	}
}
