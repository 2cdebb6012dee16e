// Stand-in for the host framework's security settings: scores the basic settings (default administrator disabled, server up to date).
package com.me.ems.onpremise.security.securitysettings;

import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsAPI;
import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;

public class FWSecuritySettingsImpl implements SecuritySettingsAPI {

    public SecuritySettingsModel getSecuritySettings() throws Exception {
        SecuritySettingsModel model = new SecuritySettingsModel();
        setDefaultAdminDisabled(model);
        setCentralServerUpgrade(model);
        return model;
    }

    protected void setDefaultAdminDisabled(SecuritySettingsModel model) throws Exception {
        boolean disabled = SecuritySettingsUtil.getInstance().isDefaultAdminDisabled();
        model.incrementBasicSettingTotalScore(1D);
        model.setBasicSettings("isDefaultAdminDisabled", disabled);
        if (disabled) {
            model.incrementBasicSettingSecureScore(1D);
        }
    }

    protected void setCentralServerUpgrade(SecuritySettingsModel model) {
        boolean upToDate = UpdatesParamUtil.getUpdParameter("LATEST_BUILD_VERSION") == null;
        model.incrementBasicSettingTotalScore(1D);
        model.setBasicSettings("isCentralServerUpgraded", upToDate);
        if (upToDate) {
            model.incrementBasicSettingSecureScore(1D);
        }
    }
}
