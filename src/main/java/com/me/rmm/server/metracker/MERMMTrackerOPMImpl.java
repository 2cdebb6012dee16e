/*
 * Stores OpManager's creator ID in the RMM startup properties file when it is not there yet. The
 * ID is read from the "ID" field of the GET_CREATOR_PROPS REST response. This class adds nothing
 * to the tracking JSON, and any failure is only logged.
 */
package com.me.rmm.server.metracker;

import com.me.devicemanagement.onpremise.start.StartupUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.RMMConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MERMMTrackerOPMImpl {

    private final Logger logger = Logger.getLogger("METrackLog");

    /**
     * Stores the OpManager creator ID in the RMM startup properties if it is not yet present.
     */
    public void addTrackingProperties() {
        logger.log(Level.INFO, "RMM OPM Tracking Impl Starts ...");

        try {
            Properties startUpProps = MERMMTrackerUtil.getRMMStartupProperties();
            String OPMCreatorID = startUpProps.getProperty("OPMCreatorID");
            // A failed fetch stores an empty ID, and since empty counts as missing, the next run
            // fetches again.
            if (OPMCreatorID == null || OPMCreatorID.isEmpty()) {
                startUpProps.put("OPMCreatorID", getOPMCreatorID());
                StartupUtil.storeProperties(startUpProps, RMMConstants.RMM_STARTUP_INFO_CONF_FILE_PATH);
            }
        } catch (Exception e) {
            // Only this message is logged, not the exception itself.
            logger.log(Level.SEVERE, "Exception while updating OpMCreator_ID in rmm-startup.conf file");
        }
    }

    private String getOPMCreatorID() {
        // Returned unchanged when the call fails, the response is null, or "ID" is missing or not
        // a string.
        String OPM_ID = "";
        try {
            Long productId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
            RestAPI restAPI = new RestAPI();
            restAPI.execute(productId, "GET_CREATOR_PROPS");
            JSONObject responseJSON = restAPI.getResponseJSON();
            if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                logger.log(Level.INFO, "OPM zoho creator details - {0}", responseJSON);
                OPM_ID = (String) responseJSON.get("ID");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while getting OPM Creator properties", e);
        }
        return OPM_ID;
    }
}
