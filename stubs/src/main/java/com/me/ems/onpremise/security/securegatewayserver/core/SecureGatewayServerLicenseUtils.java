// Stand-in for the host framework's secure gateway server licence: the trial flag and its time left, from SyM parameters.
package com.me.ems.onpremise.security.securegatewayserver.core;

import com.me.devicemanagement.framework.server.util.SyMUtil;

public class SecureGatewayServerLicenseUtils {

    public static boolean isSGSTrialFlagEnabled() {
        return "true".equalsIgnoreCase(SyMUtil.getSyMParameter("SGS_TRIAL_FLAG"));
    }

    /** Milliseconds left until SGS_TRIAL_EXPIRY_TIME (ms); 0 when unset or past. */
    public static long getSGSTrialExpiryPeriod() {
        String expiry = SyMUtil.getSyMParameter("SGS_TRIAL_EXPIRY_TIME");
        return expiry == null ? 0L : Math.max(0L, Long.parseLong(expiry) - System.currentTimeMillis());
    }
}
