/*
 * Copies four shortfall counters from the RMM parameters into the tracking JSON as integers, under
 * the same names as the parameters.
 */
package com.me.rmm.server.metracker;

import com.me.rmm.util.RMMFwUtil;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MERMMTrackerLicenseImpl {

    private static Logger logger = Logger.getLogger("METrackLog");

    void addTrackingProperties(JSONObject rmmTrackerProperties) {
        logger.log(Level.INFO, "RMM License Tracking Impl Starts ...");
        addShortfallPageVisitData(rmmTrackerProperties);
    }

    private void addShortfallPageVisitData(JSONObject rmmTrackerProperties) {
        // An absent parameter becomes 0; a value that is not a whole number, such as "abc", makes
        // Integer.valueOf throw, and nothing here catches it. Example: "12" gives 12, null gives
        // 0.
        rmmTrackerProperties.put("LoginShortfallPageVisitCount", Integer.valueOf(Optional
                .ofNullable(RMMFwUtil.getValueFromRmmParam("LoginShortfallPageVisitCount"))
                .orElse("0")));
        
        rmmTrackerProperties.put("LicenseUpgradeShortfallPageVisitCount", Integer.valueOf(Optional
                .ofNullable(RMMFwUtil.getValueFromRmmParam("LicenseUpgradeShortfallPageVisitCount"))
                .orElse("0")));
        
        rmmTrackerProperties.put("ShortfallDeviceResolvedCount", Integer.valueOf(Optional
                .ofNullable(RMMFwUtil.getValueFromRmmParam("ShortfallDeviceResolvedCount"))
                .orElse("0")));
        
        rmmTrackerProperties.put("ShortfallUserResolvedCount", Integer.valueOf(Optional
                .ofNullable(RMMFwUtil.getValueFromRmmParam("ShortfallUserResolvedCount"))
                .orElse("0")));
    }
}
