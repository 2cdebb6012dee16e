/*
 * Decides which update notices to show for this server. It picks large-network or standard version
 * content from the inherited updatesJSON by comparing the licensed computer count with a
 * threshold, resolves the matching version label, then reads stop flags from the StopMsgs block.
 * The flags are stored as update parameters, and each notice whose flag is false runs its own
 * check: the version message, the end-of-support message, or the flash message download.
 * updatesJSON must already be loaded before checkAndShowMsg or isLargeNetworkCustomer is called,
 * since both read it directly.
 */
package com.me.rmm.server.common;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.devicemanagement.onpremise.server.common.FlashMessage;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.tools.backuprestore.util.FileUtil;
import com.me.rmm.common.RmmProductLoader;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class RMMFlashMessage extends FlashMessage
{
     private static Logger logger = Logger.getLogger("RMMLogger");
    /**
     * Method to check the stop flags and show the version, end of support and flash messages accordingly
     */
    public void checkAndShowMsg()
    {
        logger.log(Level.INFO, "Going to Check For RMM Version Message");
        // All three flags default to "false", so a missing StopMsgs block or a missing key leaves
        // that notice enabled.
        String versionLabel = null;String stopVersionMsg="false";String stopFlashMsg="false",stopEOSMsg="false";
        Properties localProps = RmmProductLoader.getInstance().getAllProductProperties();

        logger.log(Level.INFO, "RMM Product properties - CheckForUpdates :: {0}", localProps);
        boolean isLargeCustomer = isLargeNetworkCustomer();
        String versionContentLabel =  isLargeCustomer?"LargeNetwork":"VersionMsgContent";
        JSONObject versionMsgContent = (JSONObject) updatesJSON.get(versionContentLabel);
        logger.log(Level.INFO, "RMM Remote Version Details - CheckForUpdates. versionContentLabel :: {0} versionMsgContent :: {1}", new Object[]{versionContentLabel, versionMsgContent});
        versionLabel = getVersionLabel(versionContentLabel, localProps);
        // If the large-network content has no label for this setup, the standard series is tried
        // only when isCriticalFix is the text true; an absent or empty value keeps versionLabel
        // null. On fallback, isLargeCustomer becomes false, so the version and end-of-support
        // checks below use standard content too.
        if (versionLabel == null && versionContentLabel.equalsIgnoreCase("LargeNetwork")) {
            logger.log(Level.INFO, "Setup belongs to Phase 2, but residing in Phase 1 series");
            Boolean isCriticalFix=false;
            if(versionMsgContent.containsKey("isCriticalFix") &&!((String)versionMsgContent.get("isCriticalFix")).equalsIgnoreCase("")){
                isCriticalFix = Boolean.parseBoolean((String) versionMsgContent.get("isCriticalFix")); 
            }
            if(isCriticalFix){
                logger.log(Level.INFO, "Since it is a critical fix, Going to check if there is any update present in phase 1 series");
                versionLabel = getVersionLabel("VersionMsgContent", localProps);
                isLargeCustomer = false;
            }
        }

        JSONObject stopMsgContent = (JSONObject) updatesJSON.get("StopMsgs");
        if(stopMsgContent!=null){
            stopVersionMsg = stopMsgContent.containsKey(versionLabel)?(String)stopMsgContent.get(versionLabel):stopVersionMsg;
            stopFlashMsg = stopMsgContent.containsKey("FlashMsg")?(String)stopMsgContent.get("FlashMsg"):stopFlashMsg;
            stopEOSMsg = stopMsgContent.containsKey("EndOfSupport")?(String)stopMsgContent.get("EndOfSupport"):stopEOSMsg;
        }
        // The flags are written on every run, so a value left by an earlier run is always
        // overwritten.
        UpdatesParamUtil.updateUpdParams("STOP_VERSION_MESSAGE", stopVersionMsg);
        UpdatesParamUtil.updateUpdParams("STOP_FLASH_MESSAGE", stopFlashMsg);
        UpdatesParamUtil.updateUpdParams("STOP_EOS_MESSAGE", stopEOSMsg);
        // Only a value equal to false, ignoring case, enables a notice; any other text, such as
        // true, suppresses it.
        if (stopVersionMsg.equalsIgnoreCase("False")) {
            checkForVersionMessage(versionLabel, localProps, isLargeCustomer);
        }
        if (stopEOSMsg.equalsIgnoreCase("False")) {
            checkForEOLMessage(isLargeCustomer);
        } else {
            // With end-of-support suppressed, the stored end-of-support texts are removed so that
            // earlier values do not stay behind.
            resetEOSUpdParams();
        }
        if (stopFlashMsg.equalsIgnoreCase("False")) {
            // When the flash JSON cannot be downloaded, the local conf/flashMessage.json under the
            // installation directory is deleted instead; a failed delete is logged and not
            // rethrown.
            if(downloadFlashMessageJSON()){
				checkAndDownloadFlashMessage(true);
			}else{
				try{
					String flashMessagFileName = SyMUtil.getInstallationDir() + File.separator
													+ "conf" + File.separator
													+ "flashMessage.json";
					FileUtil.deleteFileOrFolder(new File (flashMessagFileName));
				}catch(Exception e){
					logger.log(Level.SEVERE,"Exception while deleting local Flash Message JSON File", e);
				}
			}
        }
    }
    
    private static void resetEOSUpdParams() {
        UpdatesParamUtil.deleteUpdParameter("EOS_POPUP_TITLE");
        UpdatesParamUtil.deleteUpdParameter("EOS_POPUP_MSG_ADMIN");
        UpdatesParamUtil.deleteUpdParameter("EOS_POPUP_MSG_TECH");
        UpdatesParamUtil.deleteUpdParameter("EOL_DATE");
        UpdatesParamUtil.deleteUpdParameter("EOS_VH_MSG_ADMIN");
        UpdatesParamUtil.deleteUpdParameter("EOS_VH_MSG_TECH");
        UpdatesParamUtil.deleteUpdParameter("EOS_TB_MSG_ADMIN");
        UpdatesParamUtil.deleteUpdParameter("EOS_TB_MSG_TECH");
        UpdatesParamUtil.deleteUpdParameter("EOS_SUPPORT_MSG");
        UpdatesParamUtil.deleteUpdParameter("EOS_SUPPORT_TITLE");
    }
    
    public boolean isLargeNetworkCustomer()
    {
        logger.log(Level.FINE, "Going to check if the Customer is an MSP or LargeNetwork");
        JSONObject largeNWJSON =  (JSONObject) updatesJSON.get("LargeNetwork");
        String noOfComp = LicenseProvider.getInstance().getNoOfComutersManaged();
        // A null or unlimited license count becomes 0, so such a setup counts as large only
        // through bundled integration. For example, a count of 500 against an lnw-computer-count
        // of 1000 gives 500 >= 1000, which is false.
        Long numberOfComp = (noOfComp != null && !noOfComp.equalsIgnoreCase("unlimited"))?Long.valueOf(noOfComp):0;
        Long largeNwComp = Long.valueOf((String) largeNWJSON.get("lnw-computer-count"));
        return (numberOfComp >= largeNwComp) || ApiFactoryProvider.getIntegrationDMAPI().isBundledIntegration();
    }
    @Override
    public Map fetchLargeNwKeyMap()
    {
        Map<String, String> largeNwKeyMap = super.fetchLargeNwKeyMap();
        // Extends the parent key map with the computer-count threshold and maps BuildSeries to
        // LnwBuildSeries.
        largeNwKeyMap.put("lnw-computer-count", "lnw-computer-count");
        largeNwKeyMap.put("BuildSeries","LnwBuildSeries");
        return largeNwKeyMap;
    }
    
    public String getDivideByKey() {
        return "NoOfCompDivideByValue";
    }

    public String getDivideByServerKey() {
        return "noofcomp";
    }
}
