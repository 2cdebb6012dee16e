/*
 * Adds two basic checks to the security-settings score: whether the default admin is disabled and
 * whether the server is on the latest build. Each counted check adds 1 to the total score, and
 * adds 1 to the secure score only when it passes. Update details come from `UpdatesParamUtil` and
 * the current version from `RmmProductLoader`.
 */
package com.me.rmm.securitysettings.api.core;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.onpremise.server.util.UpdatesParamUtil;
import com.me.ems.framework.securitysettings.api.core.SecuritySettingsAPI;
import com.me.ems.framework.securitysettings.api.v1.model.SecuritySettingsModel;
import com.me.ems.onpremise.security.securitysettings.FWSecuritySettingsImpl;
import com.me.ems.onpremise.security.securitysettings.SecuritySettingsUtil;
import com.me.rmm.common.RmmProductLoader;

import java.lang.module.ModuleDescriptor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RMMFWSecuritySettingsImpl extends FWSecuritySettingsImpl implements SecuritySettingsAPI {
	Logger logger = Logger.getLogger(RMMFWSecuritySettingsImpl.class.getName());
	private SecuritySettingsUtil opSecuritySettingsUtil = SecuritySettingsUtil.getInstance();

	@Override
	protected void setDefaultAdminDisabled(SecuritySettingsModel securitySettingsModel) throws Exception {
		boolean isDefaultAdminDisabled = opSecuritySettingsUtil.isDefaultAdminDisabled();
		// The check counts only on a trial licence ("T"), with a technician count other than "1",
		// or when the admin is already disabled. For example, a non-trial licence with one
		// technician and the admin enabled leaves both scores and the setting untouched.
		if(LicenseProvider.getInstance().getLicenseType().equalsIgnoreCase("T") || !(LicenseProvider.getInstance().getNoOfTechnicians().equalsIgnoreCase("1")) || isDefaultAdminDisabled) {
			securitySettingsModel.incrementBasicSettingTotalScore(1D);
			if (isDefaultAdminDisabled) {
				securitySettingsModel.setBasicSettings("isDefaultAdminDisabled",Boolean.TRUE);
				securitySettingsModel.incrementBasicSettingSecureScore(1D);
			} else {
				securitySettingsModel.setBasicSettings("isDefaultAdminDisabled",Boolean.FALSE);
			}
		}
	}

	@Override
	protected void setCentralServerUpgrade(SecuritySettingsModel securitySettingsModel) {
		logger.log(Level.INFO, "Inside setCentralServerUpgrade of RMMFWSecuritySettingsImpl");
		securitySettingsModel.incrementBasicSettingTotalScore(1D);
		String latestVersion = UpdatesParamUtil.getUpdParameter("LATEST_BUILD_VERSION");
		String currentVersion = (String) RmmProductLoader.getInstance().getValue("rmm_productversion");
		boolean isUpToDate = true;
		boolean hasSecurityUpdate = false;
		// With no latest version recorded, the server counts as up to date.
		if (latestVersion != null) {
			// The dot-separated parts are compared one by one as numbers, e.g. "10.1.2400.1" is older
			// than "10.2.100.1".
			if (ModuleDescriptor.Version.parse(currentVersion).compareTo(ModuleDescriptor.Version.parse(latestVersion)) < 0) {//current version being less than latest version means, not up to date
				isUpToDate = false;
			}
		}
		String updateMsgPriority = UpdatesParamUtil.getUpdParameter("UPDATE_MESSAGE_PRIORITY");
		// Being out of date alone does not lose the point. For example, an older build with
		// priority "2" still takes the else branch below.
		if (!isUpToDate && updateMsgPriority != null && updateMsgPriority.equals("1")) {//if not up to date and the update priority is high, thats a security fix
			hasSecurityUpdate = true;
		}
		// The total was raised by 1 above, so the secure score trails the total by 1 only when a
		// security fix is pending.
		if (hasSecurityUpdate) {
			securitySettingsModel.setBasicSettings("isCentralServerUpgraded",false);
			securitySettingsModel.setBasicSettings("isSecurityFixAvailable",hasSecurityUpdate);
			securitySettingsModel.setBasicSettings("servicePackUrl",UpdatesParamUtil.getUpdParameter("UPDATE_DOWNLOAD_URL"));
		} else {
			securitySettingsModel.incrementBasicSettingSecureScore(1D);
			securitySettingsModel.setBasicSettings("isCentralServerUpgraded",true);
		}
	}
}
