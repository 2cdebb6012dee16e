/*
 * Manages user accounts, roles and the password policy over HTTP against the started server, with
 * the admin password changed once in @BeforeAll. The account test creates a technician, signs in
 * as that user, changes the role and contact, deletes the user and then checks that every user
 * route answers USER_NOT_FOUND. The roles test inserts rows directly into UMRole and RmmRole and
 * reads them back through the API, and the policy test saves a policy and checks that it is
 * enforced.
 */
package com.me.rmm.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.ServerTestBase;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** User accounts, the product's roles and the password policy, through the started server and the parent product's stand-in. */
class UserAccountsTest extends ServerTestBase {

    @BeforeAll
    static void signIn() throws Exception {
        changeDefaultPassword();
    }

    @Test
    void addModifyContactAndDeleteUser() throws Exception {
        // Role id 2 is expected to be Technician; the password is 16 characters long.
        Reply added = call("POST", "/emsapi/users", new JSONObject().put("userName", "tech1").put("password", "Tech@12345678901")
                .put("email", "t1@acme.test").put("roleID", 2), "Content-Type", "application/userAddition.v1+json");
        assertEquals(200, added.status(), added.body());
        assertEquals("Technician", added.json().getString("roleName"));
        long login = added.json().getLong("loginID");
        // The new user can sign in with its own credentials.
        assertEquals("tech1", send(RMM + "/emsapi/userDetails", "GET", null, "tech1:Tech@12345678901").json().getString("userName"));

        // Role id 3 is expected to be Read only Technician.
        JSONObject modified = call("POST", "/emsapi/users/" + login, new JSONObject().put("roleID", 3).put("addedType", "manual"),
                "Content-Type", "application/userModification.v1+json").json();
        assertEquals("Read only Technician", modified.getString("roleName"));
        JSONObject contact = call("POST", "/emsapi/users/" + login + "/contact", new JSONObject().put("email", "tech@acme.test").put("phoneNumber", "555-0100"),
                "Content-Type", "application/userContactModification.v1+json").json();
        assertEquals("tech@acme.test", contact.getString("email"));
        assertEquals("555-0100", contact.getString("phoneNumber"));

        Reply deleted = call("DELETE", "/emsapi/users/" + login, new JSONObject(), "Content-Type", "application/userDeletion.v1+json");
        assertEquals(200, deleted.status(), deleted.body());
        // After deletion the same credentials get 401.
        assertEquals(401, send(RMM + "/emsapi/userDetails", "GET", null, "tech1:Tech@12345678901").status());

        // No role with id 42 exists, so creating the user fails.
        assertEquals("INVALID_ROLE", call("POST", "/emsapi/users", new JSONObject().put("userName", "tech2").put("password", "Tech@12345678901").put("roleID", 42),
                "Content-Type", "application/userAddition.v1+json").json().getString("errorCode"));
        // Each triple gives the method, the path suffix and the content-type name; for a user that
        // has been deleted, all three routes must answer 406 with USER_NOT_FOUND.
        for (String[] mistake : new String[][] {{"POST", "", "userModification"}, {"POST", "/contact", "userContactModification"}, {"DELETE", "", "userDeletion"}}) {
            Reply reply = call(mistake[0], "/emsapi/users/" + login + mistake[1], new JSONObject().put("email", "x@acme.test"),
                    "Content-Type", "application/" + mistake[2] + ".v1+json");
            assertEquals(406, reply.status());
            assertEquals("USER_NOT_FOUND", reply.json().getString("errorCode"));
        }
    }

    @Test
    void rolesListTheActiveRmmRoles() throws Exception {
        // Two roles, with ids 40 and 41.
        DBUtil.execute("INSERT INTO UMRole (UM_ROLE_ID, UM_ROLE_NAME) VALUES (?, ?), (?, ?)", 40L, "Auditor", 41L, "Retired");
        // STATUS 1 marks Auditor as active and 0 marks Retired as inactive, so only Auditor should
        // be listed.
        DBUtil.execute("INSERT INTO RmmRole (RMM_ROLE_NAME, UM_ROLE_ID, IS_EDITABLE, IS_DEFAULT_ADMINISTRATOR, STATUS) VALUES (?, ?, true, false, 1), (?, ?, true, false, 0)",
                "Auditor", 40L, "Retired", 41L);
        List<Object> roles = call("GET", "/emsapi/getRmmRoles", null).array().toList();
        assertEquals(Set.of("Administrator", "Technician", "Read only Technician", "Auditor"), roles.stream().map(r -> ((Map<?, ?>) r).get("roleName")).collect(Collectors.toSet()));
        Map<?, ?> auditor = (Map<?, ?>) roles.stream().filter(r -> "Auditor".equals(((Map<?, ?>) r).get("roleName"))).findFirst().get();
        assertEquals(40, auditor.get("umRoleID"));
        assertTrue((Boolean) auditor.get("isEditable"));

        // Role 1 is the default administrator; role 40 and the unknown role 999 both answer false.
        assertTrue(call("GET", "/emsapi/roles/DefaultAdministratorRoleCheck/1", null).json().getBoolean("isDefaultAdministratorRole"));
        assertFalse(call("GET", "/emsapi/roles/DefaultAdministratorRoleCheck/40", null).json().getBoolean("isDefaultAdministratorRole"));
        assertFalse(call("GET", "/emsapi/roles/DefaultAdministratorRoleCheck/999", null).json().getBoolean("isDefaultAdministratorRole"));
    }

    @Test
    void passwordPolicySavedIsReadBackAndEnforced() throws Exception {
        // Every field of the policy; the read-back below must return all of them unchanged.
        JSONObject policy = new JSONObject().put("loginNameUsageRestricted", true).put("minimumLength", 16).put("preventReuseFor", 3)
                .put("loginRestrictionEnabled", true).put("lockPeriod", 15).put("badAttemptCount", 4);
        Reply saved = call("POST", "/emsapi/rmmPasswordPolicy", policy, "Content-Type", "application/savePasswordPolicy.v1+json");
        // Saving the policy answers 202.
        assertEquals(202, saved.status(), saved.body());
        assertEquals(policy.toMap(), call("GET", "/emsapi/rmmPasswordPolicy", null).json().toMap());
        // The password is 12 characters long, below the minimum length of 16 just saved.
        Reply weak = call("POST", "/emsapi/users", new JSONObject().put("userName", "tech3").put("password", "Tech@1234567").put("roleID", 2),
                "Content-Type", "application/userAddition.v1+json");
        assertEquals("PASSWORD_POLICY", weak.json().getString("errorCode"));

        // A minimumLength that is not a number gives 500.
        Reply bad = call("POST", "/emsapi/rmmPasswordPolicy", new JSONObject(policy.toMap()).put("minimumLength", "long"), "Content-Type", "application/savePasswordPolicy.v1+json");
        assertEquals(500, bad.status());
        assertEquals("600000L", bad.json().getString("errorCode"));
        // The failed save leaves the earlier minimum length of 16 in place.
        assertEquals(16, call("GET", "/emsapi/rmmPasswordPolicy", null).json().getInt("minimumLength"));
    }
}
