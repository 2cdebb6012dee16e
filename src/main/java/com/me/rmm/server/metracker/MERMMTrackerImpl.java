/*
 * Adapts the pluggable RMM tracker to the ZCDataHandler upload callbacks. Each new instance looks
 * up the tracker under key "MERMM_ADD_Tracker_IMPL", refreshes MERMMTrackerUtil's tracking details
 * and builds the tracker map. uploadData passes that map to METrackerHandler; the other callbacks
 * do nothing or return fixed values.
 */
package com.me.rmm.server.metracker;

import com.me.devicemanagement.onpremise.server.metrack.METrackerHandler;
import com.me.rmm.server.factory.RMMApiFactoryProvider;
import com.me.tools.upload.Response;
import com.me.tools.zcutil.ApplicationData;
import com.me.tools.zcutil.ZCDataHandler;

import java.util.HashMap;
import java.util.Properties;

public class MERMMTrackerImpl implements ZCDataHandler {

    private HashMap<String, String> trackerHash = null;
    /**
     * Field initializers run before the constructor body, so this lookup is done before
     * addTrackers; a null lookup makes the constructor throw NullPointerException.
     */
    MERMMTrackerFactoryProvider meRMMTracker = (MERMMTrackerFactoryProvider) RMMApiFactoryProvider
            .getRmmServiceImplClassInstance("MERMM_ADD_Tracker_IMPL");

    public MERMMTrackerImpl() {
        super();
        MERMMTrackerUtil.getInstance().updateDCMETrackDetails();
        addTrackers();

    }

    @Override
    public HashMap addTrackers() {
        trackerHash = meRMMTracker.addTrackers();
        return trackerHash;
    }

    @Override
    public ApplicationData uploadData() {
        return new METrackerHandler().generateAppData(trackerHash, false);
    }

    @Override
    public void uploadODData(long mdIssueCreationTime) {
        return;
    }

    @Override
    public Response getRecentResponse() {
        return null;
    }

    @Override
    public void setResponse(Response response) {

    }

    @Override
    public Properties getInstallationDetails() {

        return meRMMTracker.getInstallationDetail();
    }

    @Override
    public int getProductVersion() {
        return 0;
    }

    @Override
    public String getMultiQueryFile() {
        return null;
    }
}
