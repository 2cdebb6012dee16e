// Stand-in for the host framework's secure-port enforcement: the insecure-communication switch kept as a SyM parameter.
package com.me.ems.onpremise.server.core;

import com.me.devicemanagement.framework.server.util.SyMUtil;

public class EnforceSecurePortUtil {

    public static boolean isInsecureCommDisabled() {
        return "true".equalsIgnoreCase(SyMUtil.getSyMParameter("INSECURE_COMM_DISABLED"));
    }

    /** Turns insecure communication off; it takes effect after a restart. */
    public static void enforceInsecureComm(boolean isAutoEnforce) {
        SyMUtil.updateSyMParameter("INSECURE_COMM_DISABLED", "true");
        System.setProperty("showInsecureCommRestartMsg", "true");
    }
}
