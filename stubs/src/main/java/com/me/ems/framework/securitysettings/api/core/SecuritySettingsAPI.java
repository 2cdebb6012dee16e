// Stand-in for the host framework's security-settings API: the basic security settings and their score.
package com.me.ems.framework.securitysettings.api.core;

import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;

public interface SecuritySettingsAPI {
    SecuritySettingsModel getSecuritySettings() throws Exception;
}
