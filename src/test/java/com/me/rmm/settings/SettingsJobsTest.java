/*
 * Drives the settings endpoints over HTTP and checks the results in the stored settings, the JSON
 * replies and the database. The admin password is changed once in @BeforeAll, so every call made
 * through call() in this class runs signed in. The rebrand test reads REBRAND_SETTINGS after each
 * request, the replication test carries the created policy's id into its update, and the
 * support-tab test turns on demo mode by appending to system_properties.conf, restoring the file
 * in finally.
 */
package com.me.rmm.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.ServerTestBase;
import com.me.rmm.common.RmmProductLoader;
import com.me.rmm.util.settings.RMMSettingsUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Rebranding, replication policies and the support tab, through the started server and the parent product's stand-in. */
class SettingsJobsTest extends ServerTestBase {
    /**
     * Content type sent with every create and update of a replication policy.
     */
    private static final String POLICY_TYPE = "application/replicationPolicyDetails.v1+json";

    @BeforeAll
    static void signIn() throws Exception {
        changeDefaultPassword();
    }

    @Test
    void rebrandLogoThenReset() throws Exception {
        Path logo = Files.createTempFile("logo", ".gif");
        logo.toFile().deleteOnExit();
        // 64 zero bytes are enough for an upload; the file is deleted when the JVM exits.
        Files.write(logo, new byte[64]);
        assertEquals(200, multipart("PUT", "/emsapi/rebrand/rmmWebConsole", "companyName", "Acme", "dcLogo", logo).status());
        // After the logo upload the settings hold only logoRebranded set to true.
        assertEquals(Map.of("logoRebranded", true), RMMSettingsUtil.getSettingsAsMap("REBRAND_SETTINGS"));
        assertEquals(200, call("DELETE", "/emsapi/rebrand/rmmWebConsole", null).status());
        // The DELETE replaces that entry with restoreDefault set to true.
        assertEquals(Map.of("restoreDefault", true), RMMSettingsUtil.getSettingsAsMap("REBRAND_SETTINGS"));
        // without a logo only the texts change: the logo flag stays as it was
        assertEquals(200, multipart("PUT", "/emsapi/rebrand/rmmWebConsole", "companyName", "Acme").status());
        assertEquals(Map.of("restoreDefault", true), RMMSettingsUtil.getSettingsAsMap("REBRAND_SETTINGS"));
    }

    @Test
    void addAndUpdateReplicationPolicy() throws Exception {
        // The customer id goes in the X-Customer header of each policy request.
        String customer = String.valueOf(customer("Wayne"));
        Reply added = call("POST", "/emsapi/rmm-replication-policies", new JSONObject().put("policyName", "Night").put("dataTransferRate", 128)
                .put("windowStartTime", "22:00").put("windowEndTime", "06:00"), "Content-Type", POLICY_TYPE, "X-Customer", customer);
        assertEquals(200, added.status(), added.body());
        // The request gave no interval or days, so the reply shows the defaults: interval "2" and
        // all seven days.
        assertEquals("2", added.json().getString("replicationInterval"));
        assertEquals("1,2,3,4,5,6,7", added.json().getString("daysOfWeek"));
        // Using get().toString() reads the id whether the reply holds it as a number or as a
        // string.
        String id = added.json().get("replicationPolicyID").toString();

        // The update leaves out the window times; the start time asserted below must therefore
        // have been kept from the create.
        JSONObject updated = call("PUT", "/emsapi/rmm-replication-policies/" + id, new JSONObject().put("policyName", "Night").put("dataTransferRate", 512)
                .put("daysOfWeek", "1,7"), "Content-Type", POLICY_TYPE, "X-Customer", customer).json();
        assertEquals(512, updated.getInt("dataTransferRate"));
        assertEquals("1,7", updated.getString("daysOfWeek"));
        assertEquals("22:00", updated.getString("windowStartTime"));

        // "night" differs from "Night" only in case and is still rejected as a duplicate for the
        // same customer.
        assertEquals("DUPLICATE_POLICY", call("POST", "/emsapi/rmm-replication-policies", new JSONObject().put("policyName", "night").put("dataTransferRate", 1),
                "Content-Type", POLICY_TYPE, "X-Customer", customer).json().getString("errorCode"));
        // No policy with id 9999 was created in this test.
        assertEquals("POLICY_NOT_FOUND", call("PUT", "/emsapi/rmm-replication-policies/9999", new JSONObject().put("policyName", "X").put("dataTransferRate", 1),
                "Content-Type", POLICY_TYPE, "X-Customer", customer).json().getString("errorCode"));
    }

    @Test
    void supportTabHidesServerDetailsInDemoMode() throws Exception {
        JSONObject tab = call("GET", "/emsapi/rmmSupportTab", null).json();
        assertEquals(home.toString(), tab.getJSONObject("serverInfo").getString("workingDirectory"));
        // The database name is built from BASE, so the URL must end with this run's test database.
        assertTrue(tab.getJSONObject("databaseInfo").getString("url").endsWith("/rmm_test_" + BASE));
        assertEquals(RmmProductLoader.getInstance().getProductInfo().get("productVersion"), tab.getJSONObject("productInfo").get("productVersion"));

        // Demo mode is read from this file; the original text is kept so finally can restore it.
        Path conf = home.resolve("conf/system_properties.conf");
        String before = Files.readString(conf);
        try {
            Files.writeString(conf, before + "\ndemo.mode=true\n");
            JSONObject demo = call("GET", "/emsapi/rmmSupportTab", null).json();
            // In demo mode the database info, the server name and the working directory are all
            // left out.
            assertFalse(demo.has("databaseInfo") || demo.has("serverName") || demo.getJSONObject("serverInfo").has("workingDirectory"));
            // The system info stays in the reply in demo mode.
            assertTrue(demo.getJSONObject("systemInfo").has("osName"));
        } finally {
            Files.writeString(conf, before);
        }
    }

    @Test
    void buildHistoryListsLatestFirst() throws Exception {
        // Inserts one older build row with an early detection time of 1000.
        DBUtil.execute("INSERT INTO RmmServerBuildHistory (BUILD_NUMBER, DC_BUILD_NUMBER, BUILD_DETECTED_AT, BUILD_TYPE, REMARKS) VALUES (?, ?, ?, ?, ?)",
                100000001, 110000001, 1000L, 1, "installed");
        List<Object> history = call("GET", "/emsapi/rmmSupportTab/buildHistory", null).array().toList();
        // Two entries: the running build and the inserted one.
        assertEquals(2, history.size());
        // The first entry is the running build's number, showing that the newest build is listed
        // first.
        assertEquals(Integer.valueOf(RmmProductLoader.getInstance().getProductInfo().getProperty("buildnumber")), ((Map<?, ?>) history.get(0)).get("buildNumber"));
        assertEquals("installed", ((Map<?, ?>) history.get(1)).get("remarks"));
    }
}
