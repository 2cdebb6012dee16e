/*
 * Shared keys, file names and paths for the RMM code, plus an enum of service states with fixed
 * numeric ids. Two paths are built from the server.home system property when the class loads. The
 * other paths are relative and joined with File.separator, so they follow the platform's
 * separator.
 */
package com.me.rmm.util;

import java.io.File;

public class RMMConstants
{

    public static final String ADMIN_CONF_FILE = "admin-settings-conf.json";
    public static final String RMM_SAML_ENABLED_AT_FIRST = "RMM_SAML_ENABLED_AT_FIRST";

    public static final String CREATE_DEFAULT_RO = "CREATE_DEFAULT_RO";

    /**
     * Read once when the class loads. If server.home is unset at that moment, the value starts
     * with the text null. The /../ steps out of the server home into a sibling folder.
     */
    public static final String MONITORING_INSTALLATION_FOLDER = System.getProperty("server.home") + "/../MonitoringCentral";

    public static final String OLD_PASSWORD = "OLD_PASSWORD";

    public static final String TEMP_FOLDER = "temp";

    public static final String OPM_SERVICE_NAME = "RMMCentral-Monitoring";
    public static final String MONITORING_CENTRAL = "MonitoringCentral";

    /**
     * Parameter key that CertificateUtil resets to false after a successful certificate import.
     */
    public static final String CERT_SYNC_REQUIRED = "CERT_SYNC_REQUIRED";

    public static final String PROBE_URL_SYNC_REQURIED = "isProbeExeUrlSyncRequired";
    public static final String OPM_SDP_SETTINGS = "OPM_SDP_SETTINGS";

    public static final String REBRAND_SETTINGS = "REBRAND_SETTINGS";

    public static final String UEM_FEATURES = "uemFeatures";
    public static final String OPM_FEATURES = "opmFeatures";

    public static final String REBRAND_TEMP_LOGO_NAME = "rebrandedLogo";
    public static final String PNG_FORMAT = ".png";
    public static final String GIF_FORMAT = ".gif";
    
    public static final String IS_LOGO_REBRANDED = "logoRebranded";
    public static final String IS_RESTORE_DEFAULT = "restoreDefault";

    /**
     * A relative path, so as a File it resolves against the process's working directory.
     */
    public static final String REBRANDED_CONSOLE_LOGO_PATH = ".." + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "images" + File.separator + "sdp-blue" + File.separator + "rebranded-logo.gif";
    
    public static final String RMM_DETAILS = "RMMDetails";
    
    public static final String DS_PROBE_COUNT = "DSnProbeInstalledCount";
    
    public static final String OPM_CREATOR_ID = "OPMCreatorID";
    
    public static final String LOGIN_SHORTFALL_PAGE_VISIT_COUNT = "LoginShortfallPageVisitCount";
    
    public static final String LICENSE_UPGRADE_SHORTFALL_PAGE_VISIT_COUNT = "LicenseUpgradeShortfallPageVisitCount";
    
    public static final String SHORTFALL_USER_RESOLVED_COUNT = "ShortfallUserResolvedCount";
    
    public static final String SHORTFALL_DEVICE_RESOLVED_COUNT = "ShortfallDeviceResolvedCount";
    
    public static final String TOTAL_REMOTE_OFFICES = "TotalRemoteOffices";
    
    public static final String TOTAL_REMOTE_OFFICES_WITH_PROBE = "TotalRemoteOfficesWithProbe";
    
    public static final String TOTAL_REMOTE_OFFICES_WITHOUT_PROBE = "TotalRemoteOfficesWithoutProbe";
    
    public static final String REMOTE_OFFICES = "RemoteOffices";
    
    public static final String REMOTE_OFFICES_WITH_PROBE = "RemoteOfficesWithProbe";
    
    public static final String REMOTE_OFFICES_WITHOUT_PROBE = "RemoteOfficesWithoutProbe";
    
    public static final String CUSTOMER_DETAILS = "CustomerDetails";
    
    public static final String RMM_INSTALLED_BUILD_NUM = "RMMInstalledBuildNumber";
    
    public static final String RMM_CURRENT_BUILD_NUM = "RMMCurrentBuildNumber";
    
    public static final String DEFAULT_ADMIN_STATUS_SYNC_REQUIRED = "IsDefaultAdminStatusSyncRequired";
    
    public static final String RMM_SERVICE_IMPL_ORDER = "rmm-service-impl-order.properties";
    public static final String RMM_SERVICE_IMPL_BASE_LOC = "conf" + File.separator + "RMM" + File.separator + "ServiceImplLoaderProperties";
    
    public static final String RMM_ERROR_CODES_FILE = "conf" + File.separator + "RMM" + File.separator + "error-codes-rmm.xml";
    
     /**
      * Unlike the relative conf paths above, this one is absolute under server.home, and like
      * MONITORING_INSTALLATION_FOLDER it is fixed at class load.
      */
     public static final String RMM_STARTUP_INFO_CONF_FILE_PATH = System.getProperty("server.home") + 
                                                File.separator + "conf" + File.separator + 
                                                "METracking" + File.separator +"rmm-startupinfo.conf";

    /**
     * Each state carries an explicit id that differs from its ordinal: RUNNING has ordinal 0 but
     * id 4. Any comparison with numeric status values should use getId, not ordinal().
     */
    public enum serviceStatus
    {
        RUNNING(4),
        STOPPED(1),
        START_PENDING(2),
        STOP_PENDING(3),
        /**
         * OTHERS takes id 255, outside the 1 to 4 range of the named states.
         */
        OTHERS(255);

        /**
         * The id is set once per constant and never changed.
         */
        private final int id;

        serviceStatus(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }
    }

}
