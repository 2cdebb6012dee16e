/*
 * Adds the host-name and default-credential flags, then every RMM startup property, to the
 * tracking JSON.
 */
package com.me.rmm.server.metracker;

import com.me.rmm.util.RMMFwUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MERMMTrackerStartupInfoImpl {

    private final Logger logger = Logger.getLogger("METrackLog");

    /**
     * This method will add additional property values.
     *
     * @param rmmTrackerProperties
     */
    public void addTrackingProperties(JSONObject rmmTrackerProperties) {
        logger.log(Level.INFO, "RMM StartupInfo Tracking Impl Starts ...");
        // Set before the try, so a failure reading startup properties keeps them; a startup
        // property with the same name overwrites them.
        rmmTrackerProperties.put("isHostNameSame", MERMMTrackerUtil.getInstance().isHostNameSame());
        rmmTrackerProperties.put("isDefaultCredentialsUsed", isDefaultAdminCredential());

        try {
            Properties startUpProps = MERMMTrackerUtil.getRMMStartupProperties();
            if (!startUpProps.isEmpty()) {
                // Keys are stored as strings and values unchanged.
                startUpProps.forEach((propKey, value) -> rmmTrackerProperties.put(propKey.toString(), value));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while Fetching the values from rmm-startup.conf file");
        }
    }
    
    private boolean isDefaultAdminCredential()
    {
        String isDefaultAdminCredential=RMMFwUtil.getValueFromRmmParam("IS_DEFAULT_ADMIN_CREDENTIAL");
       // Only the text "false", in any letter case, gives false; a missing parameter or any other
       // value gives true, so "FALSE" gives false and null gives true.
       if( isDefaultAdminCredential !=null && isDefaultAdminCredential.equalsIgnoreCase("false"))
        return false;
             
        return true;
    }
    
}
