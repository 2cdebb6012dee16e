/*
 * String keys for remote office and probe server details. ProbeStatus holds string codes for three
 * probe states.
 */
package com.me.rmm.server.util;

public class RMMRemoteOfficeConstants {
    public static final String REMOTE_OFFICE_NAME = "remoteOfficeName";
    public static final String IS_PROBE_ENABLED = "isProbeServerEnabled";
    public static final String PROBE_SEVERITY = "probeSeverity";
    public static final String TOOLTIP_MSG = "toolTipMessage";
    public static final String IMG_LOCATION = "imgLocation";
    public static final String PROBE_COMPUTER_NAME = "probeComputerName";
    public static final String POLICY_ID = "policyID";
    public static final String POLICY_NAME = "policyName";
    public static final String DATA_TRANSFER_RATE = "dataTransferRate";
    public static final String REPLICATION_INTERVAL = "replicationInterval";
    public static final String WINDOW_START_TIME = "windowStartTime";
    public static final String WINDOW_END_TIME = "windowEndTime";
    public static final String DAYS_OF_WEEK = "daysOfWeek";

    /**
     * ProbeStatus is a non-static inner class, but its fields are compile-time constants. They are
     * read as RMMRemoteOfficeConstants.ProbeStatus.RUNNING without any instance.
     */
    public class ProbeStatus {

        public static final String YET_TO_INSTALL = "7";

        public static final String RUNNING = "5";
        public static final String COMMUNICATION_LOST = "1";
    }
}
