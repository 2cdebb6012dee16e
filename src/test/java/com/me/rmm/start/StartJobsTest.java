/*
 * Follows the start as a new user meets it, in a fixed order: MethodName ordering runs the
 * default-password test before the stop-and-start test, so the first test meets the untouched
 * default password. That test checks the 401 and 423 replies, changes the password and then reads
 * roles, user details and license. The second test puts endpoint counts in memory, stops the
 * service, clears the counts and starts again, expecting the counts to come back after the
 * restart.
 */
package com.me.rmm.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.ServerTestBase;
import com.me.rmm.license.core.RMMEndpointEntity;
import com.me.rmm.license.core.RMMManagedEndpoints;
import com.me.rmm.util.RMMService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The start's jobs as a new user meets them: default password, its change, the first reads, and a restart. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class StartJobsTest extends ServerTestBase {

    @Test
    void defaultAdministratorMustChangeThePasswordFirst() throws Exception {
        // Wrong credentials get 401, unlike the default credentials below.
        assertEquals(401, send(RMM + "/emsapi/getRmmRoles", "GET", null, "admin:wrong").status());
        Reply locked = call("GET", "/emsapi/getRmmRoles", null);
        assertEquals(423, locked.status());
        // While the default password is still in use, requests are refused with 423 and error code
        // USER006.
        assertEquals("USER006", locked.json().getString("errorCode"));
        // A wrong old password gives 400 and leaves the default password in place.
        assertEquals(400, call("POST", "/emsapi/uac/changePassword", new JSONObject(Map.of("oldPassword", "bad", "newPassword", PASSWORD))).status());
        changeDefaultPassword();

        JSONArray roles = call("GET", "/emsapi/getRmmRoles", null).array();
        // The product ships three roles.
        assertEquals(3, roles.length());
        assertEquals("admin", call("GET", "/emsapi/userDetails", null).json().getString("userName"));
        JSONObject meta = call("GET", "/emsapi/rmmUserMeta", null).json();
        assertEquals("Administrator", meta.getString("roleName"));
        JSONObject license = call("GET", "/emsapi/rmm/license", null).json();
        // Read through toString so the value parses whether it comes back as a number or as a
        // string.
        assertEquals(30, Integer.parseInt(license.get("evaluationDaysLeft").toString()));
    }

    @Test
    void stopAndStartKeepTheManagedEndpointCounts() throws Exception {
        DBUtil.execute("INSERT INTO CustomerInfo (CUSTOMER_NAME) VALUES (?)", "Acme");
        RMMEndpointEntity acme = new RMMEndpointEntity("Acme");
        // 4 + 2 + 1 = 7 endpoints for this customer.
        acme.setDcEndpointsCount(4L);
        acme.setMdmEndpointsCount(2L);
        acme.setOpmEndpointsCount(1L);
        List<RMMEndpointEntity> entities = new ArrayList<>(List.of(acme));
        // The counts are set in memory before the stop, so the stop has them to keep.
        RMMManagedEndpoints.setRmmEndpointEntities(entities);
        new RMMService().synchronousStop();
        // Clearing the list makes a total of 0, so the 7 after the restart can only come from the
        // start.
        RMMManagedEndpoints.setRmmEndpointEntities(new ArrayList<>());
        assertEquals(0L, RMMManagedEndpoints.getTotalEndpoints());

        new RMMService().synchronousStart();
        assertEquals(7L, RMMManagedEndpoints.getTotalEndpoints("Acme"));
        changeDefaultPassword();
        // At least 7, since other tests on the same server may already have added endpoints.
        assertTrue(call("GET", "/emsapi/rmm/license/usageStatus", null).json().getInt("managedEndpointsCount") >= 7);
    }
}
