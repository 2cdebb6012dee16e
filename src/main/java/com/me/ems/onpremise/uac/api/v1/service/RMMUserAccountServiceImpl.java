/*
 * Wraps two inherited user-account operations with follow-up work. After a password is added or
 * updated, the database is synced with subscribers. After a bulk delete that returns HTTP 200, a
 * persisted counter, stored as a string parameter, is incremented. Both follow-ups run only if the
 * parent call returns without throwing.
 */
package com.me.ems.onpremise.uac.api.v1.service;

import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.rmm.common.util.RmmDbSyncUtil;
import com.me.rmm.util.RMMFwUtil;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class RMMUserAccountServiceImpl extends UserAccountServiceImpl {
    @Override
    public Map<String, Object> addOrUpdatePassword(final Map tokenDetails, final HttpServletRequest httpServletRequest) throws APIException {
        final Map<String, Object> result = super.addOrUpdatePassword(tokenDetails, httpServletRequest);
        RmmDbSyncUtil.dbSyncWithSubscribers();
        return result;
    }
    @Override
    public Response bulkDeleteUsers(final List<Map<String, Object>> userDetailsList, final User user, final HttpServletRequest httpServletRequest) throws APIException {
        LOGGER.log(Level.INFO, "Inside UserAccountServiceImplRMM:bulkDeleteUsers()");
        final Response response = super.bulkDeleteUsers(userDetailsList, user, httpServletRequest);
        LOGGER.log(Level.INFO, "Increasing the shortfall user resolved count");
        int shortfallUserResolvedCount = 0;
        // Only status 200 counts; any other status, including other 2xx codes, leaves the counter
        // untouched.
        if(response.getStatus() == Response.Status.OK.getStatusCode()) {
            final String shortfallUserResolvedCountStr = RMMFwUtil.getValueFromRmmParam("ShortfallUserResolvedCount");
            if(shortfallUserResolvedCountStr != null){
                // The counter starts at zero when the parameter is absent, so a first successful
                // delete stores "1" and a stored "4" becomes "5".
                shortfallUserResolvedCount = Integer.parseInt(shortfallUserResolvedCountStr);
            }
            shortfallUserResolvedCount ++;
            RMMFwUtil.saveOrUpdateRmmParam("ShortfallUserResolvedCount", String.valueOf(shortfallUserResolvedCount));
        }
        return response;
    }
}
