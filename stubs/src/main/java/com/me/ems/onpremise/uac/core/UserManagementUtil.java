// Stand-in for the host framework's user management utilities: default-password, password-change and duplicate-email checks on the user tables.
package com.me.ems.onpremise.uac.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UserManagementUtil {
    private static final String DEFAULT_PASSWORD = "admin";

    public boolean isDefaultPasswordUsed(Long loginId) {
        return DMOnPremiseUserUtil.hashPassword(DEFAULT_PASSWORD).equals(DMOnPremiseUserUtil.getPasswordHash(loginId));
    }

    /** The current login still has the default password, or the password policy changed for it. */
    public Boolean isPasswordChangeRequired() {
        Long loginId = DMUserHandler.getLoginId();
        return loginId != null && (isDefaultPasswordUsed(loginId) || isPasswordPolicyChanged());
    }

    /** The current user's parameter PASSWORD_POLICY_CHANGED is "true". */
    public boolean isPasswordPolicyChanged() {
        Long userId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        if (userId == null) {
            return false;
        }
        try {
            Criteria criteria = new Criteria(Column.getColumn("UserParams", "USER_ID"), userId, 0)
                    .and(new Criteria(Column.getColumn("UserParams", "PARAM_NAME"), "PASSWORD_POLICY_CHANGED", 0));
            return "true".equalsIgnoreCase((String) Persistence.getInstance().get("UserParams", criteria).getFirstValue("UserParams", "PARAM_VALUE"));
        } catch (DataAccessException e) {
            throw new IllegalStateException("Cannot read the user parameters", e);
        }
    }

    public List<String> getDuplicateUserEmails() throws DataAccessException {
        Map<String, List<String>> byAddress = new HashMap<>();
        for (Iterator<Row> rows = Persistence.getInstance().get("AaaContactInfo", (Criteria) null).getRows("AaaContactInfo"); rows.hasNext(); ) {
            String email = rows.next().getString("EMAILID");
            if (email != null && !email.isEmpty()) {
                byAddress.computeIfAbsent(email.toLowerCase(), e -> new ArrayList<>()).add(email);
            }
        }
        List<String> duplicates = new ArrayList<>();
        byAddress.values().stream().filter(list -> list.size() > 1).flatMap(List::stream).distinct().forEach(duplicates::add);
        return duplicates;
    }
}
