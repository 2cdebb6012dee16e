/*
 * Counts remote-office DS servers that also run an OpManager probe. It builds (server name,
 * customer name) pairs from the "RemoteOfficeWithDSList" entry of MERMMTrackerUtil's tracking
 * details and fetches probe pairs with the OpManager GET_PROBE_DETAILS REST call. It then counts
 * the DS pairs found in the probe list, matching through ServerDetails equality.
 */
package com.me.rmm.server.metracker;

import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MERMMTrackerDSImpl {

    private final Logger logger = Logger.getLogger("METrackLog");

    /**
     * This method will add additional property values.
     *
     * @param rmmTrackerProperties
     */
    public void addTrackingProperties(JSONObject rmmTrackerProperties) {
        logger.log(Level.INFO, "RMM DSnProbe Tracking Impl Starts ...");
        Long dsNProbeInstalledCount = getDSnProbeInstalledCount();
        // Null means the count failed; the key is then left out instead of set to zero.
        if (dsNProbeInstalledCount != null) {
            rmmTrackerProperties.put("DSnProbeInstalledCount", String.valueOf( dsNProbeInstalledCount));
        }
    }
    
    private Long getDSnProbeInstalledCount() {
        List<HashMap> remoteOfficeWithDS = null;
        List<ServerDetails> dsServerList = new ArrayList<ServerDetails>();
        List<ServerDetails> probeDetails = new ArrayList<ServerDetails>();
        try {
           // A missing list, or a null CUSTOMER_NAME or NAME in an entry, throws and makes the
           // whole count null.
           remoteOfficeWithDS = (List) MERMMTrackerUtil.getInstance().getDcMETrackDetails().get("RemoteOfficeWithDSList");
           
            for (HashMap remoteOffice : remoteOfficeWithDS) {
               String customerName = remoteOffice.get("CUSTOMER_NAME").toString();
               String serverName = remoteOffice.get("NAME").toString();
               dsServerList.add(new ServerDetails(serverName, customerName));
            }
            probeDetails = getProbeMachineList();
            // Each DS entry is tested on its own, so a repeated DS pair counts each time: DS pairs
            // (A, c1), (B, c1), (A, c1) against probe pair (A, c1) give 2.
            return dsServerList.stream().filter(probeDetails::contains).count();

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occurred while fetching getDSnProbeInstalledCount", ex);
        }
        return null;
    }

    private List<ServerDetails> getProbeMachineList() {
        logger.log(Level.INFO, "Inside MERMMTrackerDSImpl::getProbeMachineList");
        JSONArray responseJSON = null;
        try{
           Long opmProductId = AdsCommonUtilExtn.getProductIdByTagName("OpManager");
           RestAPI restAPI = new RestAPI();
           restAPI.execute(opmProductId, "GET_PROBE_DETAILS",new Properties());
           Object response = restAPI.getResponseObject();
           responseJSON = (JSONArray) response;
       }
       catch(Exception e){
           logger.log(Level.SEVERE,"Exception occurred while accessing getProbeMachineDetails API",e);
       }
        // After a failed call or a response that is not a JSONArray, responseJSON is null, which
        // yields an empty list and so a count of 0, not null.
        return convertProbeJSON(responseJSON);
    }

    private List<ServerDetails> convertProbeJSON(JSONArray probeJSON) {
        ArrayList<ServerDetails> probeDetails = new ArrayList<ServerDetails>();
        if (probeJSON != null && probeJSON.length() > 0) {
            for (int i = 0; i < probeJSON.length(); i++) {
                JSONObject probe = (JSONObject) probeJSON.get(i);
                // getString throws when a probe lacks serverName or customerName; this is outside
                // the try above, so it reaches getDSnProbeInstalledCount and makes the count null.
                String serverName = probe.getString("serverName");
                // Probes whose server name is the text "null", in any letter case, are left out.
                if (!serverName.equalsIgnoreCase("null")) {
                    ServerDetails serverDetails = new ServerDetails(serverName, probe.getString("customerName"));
                    probeDetails.add(serverDetails);
                }
            }
        }
        return probeDetails;
    }
}
