/*
 * Adds a technician through the users API with access to only one of two customers, then sends the
 * same summary request under that login with each customer in the X-Customer header. The first
 * request returns 200, while the other is refused with 403 and error code 1111005.
 * changeDefaultPassword runs before any other call.
 */
package com.me.rmm.common.api.filters;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.rmm.ServerTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The customers a technician may reach (RMMRestAuthorizationFilter), through the started server. */
class RMMRestAuthorizationFilterTest extends ServerTestBase {

    @Test
    void technicianReachesOnlyItsOwnCustomers() throws Exception {
        changeDefaultPassword();
        long own = customer("Acme"), other = customer("Other");
        Reply added = call("POST", "/emsapi/users", new JSONObject().put("userName", "tech").put("password", "Tech@12345678901").put("roleID", 2)
                .put("email", "tech@acme.test").put("customerIDs", new JSONArray().put(own)), "Content-Type", "application/userAddition.v1+json");
        // The body is passed as the assertion message so a failed user addition shows the server's
        // error.
        assertEquals(200, added.status(), added.body());
        assertEquals(200, send(RMM + "/emsapi/rmmCustomer/summary", "GET", null, "tech:Tech@12345678901", "X-Customer", String.valueOf(own)).status());
        Reply denied = send(RMM + "/emsapi/rmmCustomer/summary", "GET", null, "tech:Tech@12345678901", "X-Customer", String.valueOf(other));
        assertEquals(403, denied.status());
        assertEquals("1111005", denied.json().getString("errorCode"));
    }
}
