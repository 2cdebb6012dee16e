/*
 * Extends the base password change so that, when the inherited change and session close return
 * without throwing, database changes are synced to subscribers before the same result is returned.
 */
package com.me.ems.onpremise.uac.api.v1.service;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.rmm.common.util.RmmDbSyncUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RMMChangePasswordServiceImpl extends ChangePasswordServiceImpl {

    @Override
    public Map<String, Object> changePasswordAndCloseSession(final User authorisedUser, final HttpServletRequest request, final Map<String, String> passwordDetails) throws APIException {
        Map<String, Object> result = super.changePasswordAndCloseSession(authorisedUser, request, passwordDetails);
        // A rejected change throws before this line, so no sync runs for it.
        RmmDbSyncUtil.dbSyncWithSubscribers();
        return result;
    }
}
