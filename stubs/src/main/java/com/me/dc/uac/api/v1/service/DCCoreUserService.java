// Stand-in for the parent product's (DC) user service: builds a login's user model from the framework's user tables.
package com.me.dc.uac.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.dc.uac.api.v1.model.DCUser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DCCoreUserService {
    private static final DCCoreUserService INSTANCE = new DCCoreUserService();

    public static DCCoreUserService getInstance() {
        return INSTANCE;
    }

    /** The user model of the login, or null when there is no such login. */
    public DCUser getLoginDataForUser(Long loginId) {
        try {
            Row login = first("AaaLogin", "LOGIN_ID", loginId);
            if (login == null) {
                return null;
            }
            Long userId = ((Number) login.get("USER_ID")).longValue();
            DCUser user = new DCUser();
            user.setLoginID(loginId);
            user.setUserID(userId);
            user.setName(login.getString("NAME"));
            user.setDomainName(login.getString("DOMAINNAME"));
            user.setAuthType(user.isLocalAuth() ? "localAuthentication" : "adAuthentication");
            Row aaaUser = first("AaaUser", "USER_ID", userId);
            user.setDisplayName(aaaUser != null && aaaUser.get("FIRST_NAME") != null ? aaaUser.getString("FIRST_NAME") : user.getName());
            Row contact = first("AaaContactInfo", "USER_ID", userId);
            if (contact != null) {
                user.setEmail(contact.getString("EMAILID"));
                user.setPhoneNumber(contact.getString("LANDLINE"));
            }
            Row profile = first("AaaUserProfile", "USER_ID", userId);
            if (profile != null) {
                user.setUserTimeZone(profile.getString("TIMEZONE"));
                String language = profile.getString("LANGUAGE_CODE"), country = profile.getString("COUNTRY_CODE");
                user.setUserLocale(language == null ? null : country == null ? language : language + "_" + country);
            }
            user.setRoles(getRoleNames(loginId));
            return user;
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot read the user of login " + loginId, e);
        }
    }

    private static List<String> getRoleNames(Long loginId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table("UsersRoleMapping"));
        query.addJoin(new Join("UsersRoleMapping", "UMRoleModuleRelation", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("UMRoleModuleRelation", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
        query.setCriteria(new Criteria(Column.getColumn("UsersRoleMapping", "LOGIN_ID"), loginId, 0));
        List<String> roles = new ArrayList<>();
        for (Iterator<Row> rows = Persistence.getInstance().get(query).getRows("AaaRole"); rows.hasNext(); ) {
            roles.add(rows.next().getString("NAME"));
        }
        return roles;
    }

    public static String getUMRoleName(Long loginId) {
        SelectQuery query = new SelectQueryImpl(new Table("UsersRoleMapping"));
        query.addJoin(new Join("UsersRoleMapping", "UMRole", new String[]{"UM_ROLE_ID"}, new String[]{"UM_ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("UMRole", "UM_ROLE_NAME"));
        query.setCriteria(new Criteria(Column.getColumn("UsersRoleMapping", "LOGIN_ID"), loginId, 0));
        try {
            DataObject dataObject = Persistence.getInstance().get(query);
            return (String) dataObject.getFirstValue("UMRole", "UM_ROLE_NAME");
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot read the role of login " + loginId, e);
        }
    }

    private static Row first(String table, String column, Object value) throws DataAccessException {
        return Persistence.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, 0)).getFirstRow(table);
    }
}
