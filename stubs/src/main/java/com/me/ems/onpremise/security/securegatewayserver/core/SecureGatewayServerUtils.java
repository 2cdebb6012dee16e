// Stand-in for the host framework's secure gateway server utilities: enforcement and data-sync flags kept as SyM parameters.
package com.me.ems.onpremise.security.securegatewayserver.core;

import com.me.devicemanagement.framework.server.util.SyMUtil;

public class SecureGatewayServerUtils {

    /** Enforcement is on (SGS_ENFORCEMENT_REQUIRED) and no gateway is configured yet (forwarding_server_config). */
    public static boolean isSGSToBeEnabled() {
        return "true".equalsIgnoreCase(SyMUtil.getSyMParameter("SGS_ENFORCEMENT_REQUIRED"))
                && !"true".equalsIgnoreCase(SyMUtil.getSyMParameter("forwarding_server_config"));
    }

    public static void enableNeedDataSync() {
        SyMUtil.updateSyMParameter("SGS_NEED_DATA_SYNC", "true");
    }
}
