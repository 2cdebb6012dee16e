/*
 * Declares the admin-settings operations: saving a customer's security settings from a raw map,
 * and listing general settings and admin-tab components for a logged-in user.
 */
package com.me.rmm.server.api.v1.factory;

import com.me.rmm.common.api.exception.RMMException;
import com.me.rmm.server.api.v1.model.RMMUser;

import java.util.List;
import java.util.Map;

public interface RMMAdminSettingsService {
    Map saveSecuritySettings(String customerID, Map data) throws RMMException;
    List getGeneralSettingsList(RMMUser loginUser);
    List getRmmAdminTabComponents(RMMUser loginUser, String scheme);
}
