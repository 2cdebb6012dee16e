/*
 * Moves the installation time 31 days back so the evaluation has ended. It then checks the
 * free-edition limits, the licence-limit flag set when the main layout loads, and the migration,
 * which first reports a shortfall and then succeeds. All steps run in one test because each
 * depends on the state left by the step before: devices added, a second user, one device deleted.
 */
package com.me.rmm.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ServerTestBase;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.util.AdsCommonUtilExtn;
import com.me.rmm.util.RMMFwUtil;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An installation whose evaluation has run out is on the free edition: its limits, the sign-in flag and the migration. */
class FreeEditionTest extends ServerTestBase {

    /**
     * Loads /rmmMainLayout as the admin, then reads the admin's RMM_LICENSE_LIMIT_EXCEEDED user
     * parameter as a string.
     */
    private static String limitFlagAfterSignIn(long admin) throws Exception {
        assertEquals(200, call("GET", "/rmmMainLayout", null).status());
        return SyMUtil.getUserParameter(admin, "RMM_LICENSE_LIMIT_EXCEEDED");
    }

    @Test
    void expiredTrialRunsOnTheFreeEdition() throws Exception {
        changeDefaultPassword();
        // The 'it' installation property is written as epoch milliseconds; 31 days back puts it
        // past the evaluation, which the evaluationDays of 0 below confirms.
        DBUtil.execute("UPDATE InstallationProperties SET PARAM_VALUE = ? WHERE PARAM_NAME = 'it'", String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)));
        JSONObject licence = call("GET", "/emsapi/rmm/license", null).json();
        assertEquals(25, licence.getJSONObject("managementEndpoints").getInt("purchased"));
        assertEquals(1, licence.getJSONObject("users").getInt("purchased"));
        JSONObject usage = call("GET", "/emsapi/rmm/license/usageStatus", null).json();
        assertEquals("F", usage.getString("licenseType"));
        assertEquals("25", usage.getString("licensedDCEndpointsCount"));
        assertEquals("0", call("GET", "/emsapi/rmm/license/evaluationDetails", null).json().getString("evaluationDays"));

        // Read through Number so the ID is taken whatever integer type the query returns.
        long admin = ((Number) DBUtil.getFirstValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'admin'")).longValue();
        assertEquals("false", limitFlagAfterSignIn(admin));
        long customer = customer("FreeCo");
        JSONObject computer = null;
        // 26 devices against the 25 purchased management endpoints give a shortfall of 1; only the
        // last reply is kept, so that device can be deleted later.
        for (int i = 0; i < 26; i++) {
            computer = send(DC + "/peer/devices", "POST", new JSONObject().put("customerID", customer), null).json();
        }
        // Refreshes the managed counts so the next layout load sees the new devices.
        call("GET", "/emsapi/rmm/managedEndpoints", null);
        assertEquals("true", limitFlagAfterSignIn(admin));
        // Two layout loads have happened, yet the expected visit count is 1; the first load came
        // while the flag was still false.
        assertEquals("1", RMMFwUtil.getValueFromRmmParam("LoginShortfallPageVisitCount"));

        // A second user, beyond the one purchased, who is expected to lose access once the
        // migration succeeds.
        assertEquals(200, call("POST", "/emsapi/users", new JSONObject().put("userName", "tech").put("password", "Tech@1234").put("roleID", 3).put("email", "tech@example.test"),
                "Content-Type", "application/userAddition.v1+json").status());
        JSONObject shortfall = call("POST", "/emsapi/rmm/license/freeEditionMigration", null).json();
        assertFalse(shortfall.getBoolean("conversionStatus"));
        JSONObject management = null;
        for (Object o : shortfall.getJSONArray("countDetails")) {
            if ("managementEndpoints".equals(((JSONObject) o).get("type"))) management = (JSONObject) o;
        }
        assertEquals(1, management.getInt("shortfall"));
        // A failed migration leaves free_edition_computer_defined unset and the technician still
        // able to sign in.
        assertNull(SyMUtil.getSyMParameter("free_edition_computer_defined"));
        assertEquals(200, send(RMM + "/emsapi/rmm/license/usageStatus", "GET", null, "tech:Tech@1234").status());

        // Deleting the last device brings the count back to 25, so the next migration succeeds.
        JSONArray endpoints = new JSONArray().put(new JSONObject().put("endpointID", computer.get("resourceID")).put("endpointTypeID", "101"));
        call("DELETE", "/emsapi/rmm/endpoints", new JSONObject().put("endpoints", endpoints), "Content-Type", "application/endpointsList.v1+json");
        assertTrue(call("POST", "/emsapi/rmm/license/freeEditionMigration", null).json().getBoolean("conversionStatus"));
        assertEquals(401, send(RMM + "/emsapi/rmm/license/usageStatus", "GET", null, "tech:Tech@1234").status());
        assertEquals("true", SyMUtil.getSyMParameter("IS_OPM_FREE_EDITION_MIGRATION_TRIGGERED"));
        // The monitoring product's licence is read through its RestAPI call, using a product id
        // looked up from its tag name.
        RestAPI opm = new RestAPI();
        JSONObject opmLicence = (JSONObject) opm.execute(AdsCommonUtilExtn.getProductIdByTagName("OpManager"), "GET_LICENSE_DETAILS", new Properties(), new Properties());
        assertEquals("0", opmLicence.getString("NCMLicensedDeviceCount"));
    }
}
