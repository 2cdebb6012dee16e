/*
 * Collects RMM usage figures by letting each tracker add its keys to one shared JSONObject, then
 * returns the JSON text under the single property "RMMDetails". The trackers run one after another
 * with no error handling here, so a tracker that throws ends the whole call.
 */
package com.me.rmm.server.metracker;

import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;

import java.util.Properties;

import org.json.JSONObject;

public class MERMMDataHandler implements MEDMTracker {
    
    
    @Override
    public Properties getTrackerProperties() {
        JSONObject rmmTrackerProperties = new JSONObject(); 
        // DS and Probe Tracker
        new MERMMTrackerDSImpl().addTrackingProperties(rmmTrackerProperties);
        
        // Remote Office Tracker
        new MERMMTrackerRemoteOfficeImpl().addTrackingProperties(rmmTrackerProperties);
        
        // License Tracker
        new MERMMTrackerLicenseImpl().addTrackingProperties(rmmTrackerProperties);
        
        // Version Tracker
        new MERMMTrackerVersionDetailsImpl().addTrackingProperties(rmmTrackerProperties);
        
        // OPM Tracker
        new MERMMTrackerOPMImpl().addTrackingProperties();
        
        // StartupInfo Tracker
        new MERMMTrackerStartupInfoImpl().addTrackingProperties(rmmTrackerProperties);

        
        Properties rmmDetails = new Properties();
        rmmDetails.put("RMMDetails",String.valueOf(rmmTrackerProperties));
        
        return rmmDetails;
    }
    
}
