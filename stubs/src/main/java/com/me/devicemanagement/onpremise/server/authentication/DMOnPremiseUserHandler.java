// Stand-in for the host framework's on-premise user handler: deletes users with their rows in the user tables.
package com.me.devicemanagement.onpremise.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class DMOnPremiseUserHandler {

    public static void deleteDCUsersExceptCurrent(long loginId) throws DataAccessException {
        Iterator<Row> logins = Persistence.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 1)).getRows("AaaLogin");
        while (logins.hasNext()) {
            deleteUser(((Number) logins.next().get("LOGIN_ID")).longValue());
        }
    }

    public static void deleteUser(Long loginId) throws DataAccessException {
        Object userId = DMOnPremiseUserUtil.value("AaaLogin", "LOGIN_ID", loginId, "USER_ID");
        Long accountId = DMOnPremiseUserUtil.getAccountIdForLoginId(loginId);
        if (accountId != null) {
            delete(accountId, "AaaPassword.ACCOUNT_ID", "AaaAccountStatusExtn.ACCOUNT_ID");
        }
        delete(loginId, "AaaAccount.LOGIN_ID", "UsersRoleMapping.LOGIN_ID", "AaaLogin.LOGIN_ID");
        if (userId != null) {
            delete(userId, "LoginUserCustomerMapping.DC_USER_ID", "AaaContactInfo.USER_ID", "AaaUserProfile.USER_ID", "AaaUserStatus.USER_ID",
                    "UserParams.USER_ID", "AaaUser.USER_ID");
        }
    }

    private static void delete(Object value, String... columns) throws DataAccessException {
        for (String column : columns) {
            String[] tableColumn = column.split("\\.");
            Persistence.getInstance().delete(new Criteria(Column.getColumn(tableColumn[0], tableColumn[1]), value, 0));
        }
    }
}
