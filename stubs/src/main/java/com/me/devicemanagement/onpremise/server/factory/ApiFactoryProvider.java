// Stand-in for the host framework's on-premise API factory: the current request's login and its user.
package com.me.devicemanagement.onpremise.server.factory;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;

public class ApiFactoryProvider {
    private static final AuthUtilAccessAPI AUTH_UTIL = new AuthUtilAccessAPI();

    public static AuthUtilAccessAPI getAuthUtilAccessAPI() {
        return AUTH_UTIL;
    }

    public static class AuthUtilAccessAPI {
        public Long getLoginID() {
            return DMUserHandler.getLoginId();
        }

        public Long getUserID() {
            Long loginId = getLoginID();
            if (loginId == null) {
                return null;
            }
            try {
                Object userId = Persistence.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0))
                        .getFirstValue("AaaLogin", "USER_ID");
                return userId == null ? null : ((Number) userId).longValue();
            } catch (DataAccessException e) {
                throw new IllegalStateException("Cannot read the user of login " + loginId, e);
            }
        }
    }
}
