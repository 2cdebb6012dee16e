// Stand-in for the host framework's user handler: the request's login (set by the host's sign-in) and user facts from the Aaa* tables.
package com.me.devicemanagement.framework.server.authentication;

import com.me.devicemanagement.framework.server.util.DBUtil;

public class DMUserHandler {
    private static final ThreadLocal<Long> CURRENT_LOGIN = new ThreadLocal<>();

    public static void setCurrentLoginId(Long loginId) {
        if (loginId == null) CURRENT_LOGIN.remove();
        else CURRENT_LOGIN.set(loginId);
    }

    public static Long getLoginId() {
        return CURRENT_LOGIN.get();
    }

    public static Long getRoleIdForUser(Long loginId) {
        Object v = DBUtil.getFirstValue("SELECT UM_ROLE_ID FROM UsersRoleMapping WHERE LOGIN_ID = ?", loginId);
        return v == null ? null : ((Number) v).longValue();
    }

    public static boolean isUserInAdminRole(Long loginId) {
        return DBUtil.getFirstValue("SELECT 1 FROM UsersRoleMapping m JOIN UMRole r ON r.UM_ROLE_ID = m.UM_ROLE_ID"
                + " WHERE m.LOGIN_ID = ? AND r.UM_ROLE_NAME = ?", loginId, "Administrator") != null;
    }

    public static String getUserName(Long loginId) {
        return (String) DBUtil.getFirstValue("SELECT NAME FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
    }

    public static String getUserNameFromUserID(Long userId) {
        return (String) DBUtil.getFirstValue("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", userId);
    }

    public static Long getUserID(Long loginId) {
        Object v = DBUtil.getFirstValue("SELECT USER_ID FROM AaaLogin WHERE LOGIN_ID = ?", loginId);
        return v == null ? null : ((Number) v).longValue();
    }

    public static int getUsersCountWithLogin() {
        return ((Number) DBUtil.getFirstValue("SELECT COUNT(*) FROM AaaLogin")).intValue();
    }
}
