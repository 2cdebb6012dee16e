// Stand-in for the host framework's security-settings utilities: whether the default administrator is disabled.
package com.me.ems.onpremise.security.securitysettings;

import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;

public class SecuritySettingsUtil {
    private static final SecuritySettingsUtil INSTANCE = new SecuritySettingsUtil();

    public static SecuritySettingsUtil getInstance() {
        return INSTANCE;
    }

    public boolean isDefaultAdminDisabled() {
        Long loginId = DMOnPremiseUserUtil.getDefaultAdminLoginId();
        return loginId != null && DMOnPremiseUserUtil.isDefaultAdminDisabled(loginId);
    }
}
