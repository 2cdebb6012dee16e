// Stand-in for the host framework's on-premise user utilities: accounts, passwords (SHA-256 hex) and the default administrator, from the user tables.
package com.me.devicemanagement.onpremise.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DMOnPremiseUserUtil {

    static Object value(String table, String keyColumn, Object key, String column) {
        try {
            return Persistence.getInstance().get(table, new Criteria(Column.getColumn(table, keyColumn), key, 0)).getFirstValue(table, column);
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot read " + table, e);
        }
    }

    public static Long getAccountIdForLoginId(Long loginId) {
        Object accountId = value("AaaAccount", "LOGIN_ID", loginId, "ACCOUNT_ID");
        return accountId == null ? null : ((Number) accountId).longValue();
    }

    /** The login's user has the status DISABLED (AaaUserStatus). */
    public static boolean isDefaultAdminDisabled(Long loginId) {
        Object userId = value("AaaLogin", "LOGIN_ID", loginId, "USER_ID");
        return userId != null && "DISABLED".equalsIgnoreCase((String) value("AaaUserStatus", "USER_ID", userId, "STATUS"));
    }

    /** The default administrator's login (UVHValues "AaaLogin:login_id:0"). */
    public static Long getDefaultAdminLoginId() {
        Object loginId = value("UVHValues", "PATTERN", "AaaLogin:login_id:0", "GENVALUES");
        return loginId == null ? null : ((Number) loginId).longValue();
    }

    public static String hashPassword(String password) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getPasswordHash(Long loginId) {
        Long accountId = getAccountIdForLoginId(loginId);
        return accountId == null ? null : (String) value("AaaPassword", "ACCOUNT_ID", accountId, "PASSWORD");
    }

    /** Stores the hash of the password for the login, adding its account and password rows when missing. */
    public static void setPassword(Long loginId, String password) throws DataAccessException {
        Persistence persistence = Persistence.getInstance();
        long now = System.currentTimeMillis();
        Long accountId = getAccountIdForLoginId(loginId);
        if (accountId == null) {
            DataObject account = new DataObject();
            Row row = new Row("AaaAccount");
            row.set("LOGIN_ID", loginId);
            row.set("CREATEDTIME", now);
            account.addRow(row);
            persistence.add(account);
            accountId = ((Number) row.get("ACCOUNT_ID")).longValue();
        }
        DataObject passwords = persistence.get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "ACCOUNT_ID"), accountId, 0));
        Row row = passwords.getFirstRow("AaaPassword");
        if (row == null) {
            row = new Row("AaaPassword");
            row.set("ACCOUNT_ID", accountId);
            row.set("CREATEDTIME", now);
            row.set("PASSWORD", hashPassword(password));
            passwords.addRow(row);
        } else {
            row.set("PASSWORD", hashPassword(password));
            passwords.updateRow(row);
        }
        persistence.update(passwords);
    }
}
