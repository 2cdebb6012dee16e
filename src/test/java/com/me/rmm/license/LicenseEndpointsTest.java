/*
 * Checks the licence, usage and managed-endpoint routes against devices created through the DC and
 * OPM peers' /peer routes. Only the migration test carries @Order, so under OrderAnnotation it
 * runs before every other test, while the server still has no devices. The other tests run
 * afterwards and compare counts before and after their own changes, since earlier tests leave
 * devices behind. The static users counter and nanoTime suffixes keep user, customer and device
 * names distinct across tests that share one server.
 */
package com.me.rmm.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ServerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The licence and managed-endpoint jobs, with devices made in the peers' stand-ins. The migration runs first, on no devices. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenseEndpointsTest extends ServerTestBase {
    /**
     * Versioned media types for the endpoint-list and add-on endpoint-list delete bodies.
     */
    private static final String LIST = "application/endpointsList.v1+json", ADDON_LIST = "application/addonEndpointsList.v1+json";
    /**
     * Numbers the read-only users, so each call to readOnlyUser makes a new name (ro1, ro2, ...).
     */
    private static int users;

    @BeforeAll
    static void signIn() throws Exception {
        changeDefaultPassword();
    }

    private static long customer() throws Exception {
        // nanoTime gives each test its own customer, so per-customer lists hold only that test's
        // devices.
        return customer("Lic" + System.nanoTime());
    }

    /** A device in the parent product (kind computer or mobile) or, with kind null, in the monitoring product. */
    private static JSONObject device(long customer, String kind, String name) throws Exception {
        // Parent-product devices also carry kind and device_type "2"; monitoring devices need only
        // the customer and name.
        JSONObject body = new JSONObject().put("customerID", customer).put("name", name);
        Reply reply = kind == null ? send(OPM + "/peer/devices", "POST", body, null) : send(DC + "/peer/devices", "POST", body.put("kind", kind).put("device_type", "2"), null);
        // A peer refusal fails the calling test, with the reply body as the message.
        assertEquals(200, reply.status(), reply.body());
        return reply.json();
    }

    private static JSONObject ncm(long customer, String name) throws Exception {
        // Adds a device with a fixed model and template through the OPM peer; the add-on tests
        // check the reply's id and CUSTOMER_NAME.
        return send(OPM + "/peer/ncm", "POST", new JSONObject().put("customerID", customer).put("name", name).put("model", "X1").put("template", "Router"), null).json();
    }

    /** A read-only technician; returns its credentials. */
    private static String readOnlyUser() throws Exception {
        String name = "ro" + (++users);
        // Role 3 with a unique email; the returned name:password string is the form send takes for
        // credentials.
        Reply reply = call("POST", "/emsapi/users", new JSONObject().put("userName", name).put("password", "Read@1234").put("roleID", 3).put("email", name + "@example.test"),
                "Content-Type", "application/userAddition.v1+json");
        assertEquals(200, reply.status(), reply.body());
        return name + ":Read@1234";
    }

    private static JSONObject refresh() throws Exception {
        // Devices added since the last call appear in the counts this returns, as the deltas
        // asserted after it show.
        Reply reply = call("GET", "/emsapi/rmm/managedEndpoints", null);
        assertEquals(200, reply.status(), reply.body());
        return reply.json();
    }

    @Test
    @Order(1)
    void freeEditionMigrationKeepsOnlyTheCurrentUserOrAnswersTheShortfall() throws Exception {
        // Made before the migration so that a user other than the admin exists to be dropped.
        String reader = readOnlyUser();
        Reply done = call("POST", "/emsapi/rmm/license/freeEditionMigration", null);
        assertTrue(done.json().getBoolean("conversionStatus"), done.body());
        // After the migration succeeds, the reader can no longer sign in and
        // free_edition_computer_defined is true.
        assertEquals(401, send(RMM + "/emsapi/rmm/license/usageStatus", "GET", null, reader).status());
        assertEquals("true", SyMUtil.getSyMParameter("free_edition_computer_defined"));

        long customer = customer();
        for (int i = 0; i < 11; i++) device(customer, null, "mon" + i);
        // Refreshed first so the migration sees the 11 new devices.
        refresh();
        JSONObject shortfall = call("POST", "/emsapi/rmm/license/freeEditionMigration", null).json();
        assertFalse(shortfall.getBoolean("conversionStatus"));
        JSONObject monitoring = null;
        // Keeps the last entry of type monitoringEndpoints; if there is none, the getInt below
        // throws and fails the test.
        for (Object o : shortfall.getJSONArray("countDetails")) if ("monitoringEndpoints".equals(((JSONObject) o).get("type"))) monitoring = (JSONObject) o;
        assertEquals(11, monitoring.getInt("managed"));
        // 11 managed with a shortfall of 1 means the test expects a limit of 10 monitoring
        // endpoints.
        assertEquals(1, monitoring.getInt("shortfall"));
    }

    @Test
    void refreshPullsTheCountsFromBothPeersIntoTheUsageStatus() throws Exception {
        // Baseline counts, since other tests may already have added devices.
        JSONObject before = refresh();
        long customer = customer();
        device(customer, "computer", "pc-a");
        device(customer, "computer", "pc-b");
        device(customer, "mobile", "tab-a");
        device(customer, null, "sw-a");
        ncm(customer, "rt-a");
        JSONObject after = refresh();
        assertTrue(after.getBoolean("updateStatus"));
        // Worked through: two computers and a mobile add 3 to the DC count, and the mobile also
        // adds 1 to MDM. The monitoring device adds 1 to OPM, and the total grows by 3 + 1 = 4
        // without counting the MDM one again. The NCM device adds 1 only to the first add-on.
        assertEquals(before.getInt("managedDCEndpointsCount") + 3, after.getInt("managedDCEndpointsCount"));
        assertEquals(before.getInt("managedMDMDevicesCount") + 1, after.getInt("managedMDMDevicesCount"));
        assertEquals(before.getInt("managedOPMEndpointsCount") + 1, after.getInt("managedOPMEndpointsCount"));
        assertEquals(before.getInt("managedEndpointsCount") + 4, after.getInt("managedEndpointsCount"));
        assertEquals(before.getJSONArray("addons").getJSONObject(0).getInt("managed") + 1, after.getJSONArray("addons").getJSONObject(0).getInt("managed"));
        JSONObject usage = call("GET", "/emsapi/rmm/license/usageStatus", null).json();
        assertEquals(after.getInt("managedEndpointsCount"), usage.getInt("managedEndpointsCount"));
        assertEquals("T", usage.getString("licenseType"));
    }

    @Test
    void licenceDetailsCountTheUsersAndEndpoints() throws Exception {
        JSONObject before = call("GET", "/emsapi/rmm/license", null).json();
        // One new user and one new computer are each expected to raise their managed count by
        // exactly 1.
        String reader = readOnlyUser();
        device(customer(), "computer", "pc-lic");
        refresh();
        JSONObject after = call("GET", "/emsapi/rmm/license", null).json();
        assertEquals(before.getJSONObject("users").getInt("managed") + 1, after.getJSONObject("users").getInt("managed"));
        assertEquals(before.getJSONObject("endpoints").getInt("managed") + 1, after.getJSONObject("endpoints").getInt("managed"));
        assertEquals("Unlimited", after.getJSONObject("endpoints").getString("purchased"));
        assertEquals("admin", after.getString("licensedTo"));
        // The read-only user is refused the licence details with 403 and 1111003.
        Reply denied = send(RMM + "/emsapi/rmm/license", "GET", null, reader);
        assertEquals(403, denied.status());
        assertEquals("1111003", denied.json().getString("errorCode"));
    }

    @Test
    void evaluationAndAddOnDetailsFollowTheInstallationTime() throws Exception {
        // Saved so the finally block can restore it, and later tests see the original evaluation
        // state even when an assertion fails.
        String installed = SyMUtil.getInstallationProperty("it");
        try {
            DBUtil.execute("UPDATE InstallationProperties SET PARAM_VALUE = ? WHERE PARAM_NAME = 'it'", String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)));
            // With 10 days elapsed, 20 are expected to be left; at 31 days the count is expected
            // to be 0, not negative, and the add-ons switch off.
            assertEquals("20", call("GET", "/emsapi/rmm/license/evaluationDetails", null).json().getString("evaluationDays"));
            assertTrue(call("GET", "/emsapi/rmm/license/addOnDetails", null).json().getBoolean("isMultiLangEnabled"));
            DBUtil.execute("UPDATE InstallationProperties SET PARAM_VALUE = ? WHERE PARAM_NAME = 'it'", String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)));
            assertEquals("0", call("GET", "/emsapi/rmm/license/evaluationDetails", null).json().getString("evaluationDays"));
            JSONObject addOns = call("GET", "/emsapi/rmm/license/addOnDetails", null).json();
            assertFalse(addOns.getBoolean("isMultiLangEnabled"));
            assertFalse(addOns.getBoolean("isSgsEnabled"));
        } finally {
            DBUtil.execute("UPDATE InstallationProperties SET PARAM_VALUE = ? WHERE PARAM_NAME = 'it'", installed);
        }
    }

    @Test
    void upgradeRefusesAnyUploadedLicenceFile() throws Exception {
        // A minimal licence document in a temporary file, uploaded to get a fileID.
        Path file = Files.writeString(Files.createTempFile("license", ".xml"), "<Licenses><AdventNetLicense name=\"RMM\"/></Licenses>");
        long fileID = multipart("POST", "/emsapi/host/files", "file", file).json().getLong("fileID");
        // The upgrade is refused with 1116004 and the licence type stays T, so the file changed
        // nothing.
        Reply refused = call("POST", "/emsapi/rmm/license/upgrade", new JSONObject().put("fileID", fileID), "Content-Type", "application/licenseUpgradeDetails.v1+json", "X-Customer", "All");
        assertEquals(400, refused.status());
        assertEquals("1116004", refused.json().getString("errorCode"));
        assertEquals("T", call("GET", "/emsapi/rmm/license/usageStatus", null).json().getString("licenseType"));
        // fileID + 1 is taken to name no upload, and that request also answers 400.
        Reply unknown = call("POST", "/emsapi/rmm/license/upgrade", new JSONObject().put("fileID", fileID + 1), "Content-Type", "application/licenseUpgradeDetails.v1+json", "X-Customer", "All");
        assertEquals(400, unknown.status());
    }

    @Test
    void opManagerEndpointsListTheCustomersMonitoredDevices() throws Exception {
        long customer = customer();
        device(customer, null, "bravo");
        device(customer, null, "alpha");
        // With sortOrder=desc, bravo comes before alpha; the endpointDisplayName filter alp then
        // matches one device.
        JSONArray list = call("GET", "/emsapi/rmm/opManager/endpoints?customerID=" + customer + "&sortOrder=desc", null).array();
        assertEquals(2, list.length());
        assertEquals("bravo", list.getJSONObject(0).getString("endpoint"));
        assertEquals("alpha", list.getJSONObject(1).getString("endpoint"));
        assertEquals(1, call("GET", "/emsapi/rmm/opManager/endpoints?customerID=" + customer + "&endpointDisplayName=alp", null).array().length());
        // An unknown customer yields a list holding an error object with CUSTOMER_NOT_FOUND, not
        // an error status.
        assertEquals("CUSTOMER_NOT_FOUND", call("GET", "/emsapi/rmm/opManager/endpoints?customerID=999", null).array().getJSONObject(0).getString("errorCode"));
    }

    @Test
    void addonEndpointsListTheNcmDevices() throws Exception {
        long customer = customer();
        // The nanoTime suffix makes the deviceName filter match only this device.
        String name = "edge" + System.nanoTime();
        JSONObject router = ncm(customer, name);
        JSONArray list = call("GET", "/emsapi/rmm/addons/endpoints?addonName=ncmAddon&deviceName=" + name, null).array();
        assertEquals(1, list.length());
        // The peer's numeric id comes back as a string endpointID.
        assertEquals(String.valueOf(router.getLong("id")), list.getJSONObject(0).getString("endpointID"));
        assertEquals(router.getString("CUSTOMER_NAME"), list.getJSONObject(0).getString("customerName"));
        // An unknown add-on name answers 500 with 1116009.
        Reply unknown = call("GET", "/emsapi/rmm/addons/endpoints?addonName=noSuchAddon", null);
        assertEquals(500, unknown.status());
        assertEquals("1116009", unknown.json().getString("errorCode"));
    }

    @Test
    void deleteEndpointsRemovesThemFromBothPeers() throws Exception {
        long customer = customer();
        JSONObject pc = device(customer, "computer", "pc-del"), tab = device(customer, "mobile", "tab-del");
        device(customer, null, "sw-del");
        // pc-keep is not deleted, so one UEM device is expected to remain.
        device(customer, "computer", "pc-keep");
        JSONObject before = refresh();
        // Types 101 and 201 name the computer and the mobile by resourceID; type 301 names the
        // monitoring device by its name plus customerID.
        JSONArray endpoints = new JSONArray().put(new JSONObject().put("endpointID", pc.get("resourceID")).put("endpointTypeID", "101"))
                .put(new JSONObject().put("endpointID", tab.get("resourceID")).put("endpointTypeID", "201"))
                .put(new JSONObject().put("endpointID", "sw-del").put("endpointTypeID", "301").put("customerID", customer));
        JSONObject status = call("DELETE", "/emsapi/rmm/endpoints", new JSONObject().put("endpoints", endpoints), "Content-Type", LIST).json();
        assertTrue(status.getBoolean("dcEndpointDeleteStatus") && status.getBoolean("mdmEndpointDeleteStatus") && status.getBoolean("opmEndpointDeleteStatus"), status.toString());
        JSONObject left = call("GET", "/dcapi/getDeviceList", null, "X-Customer", String.valueOf(customer)).json().getJSONObject("deviceCount");
        assertEquals(1, left.getInt("uemDevices"));
        assertEquals(0, left.getInt("mdmDevices"));
        assertEquals(0, call("GET", "/emsapi/rmm/opManager/endpoints?customerID=" + customer, null).array().length());
        // Three devices are deleted, so the total is expected to drop by 3 from the refreshed
        // baseline.
        assertEquals(before.getInt("managedEndpointsCount") - 3, call("GET", "/emsapi/rmm/license/usageStatus", null).json().getInt("managedEndpointsCount"));
        // A name that matches no monitoring device makes opmEndpointDeleteStatus false.
        JSONArray unknown = new JSONArray().put(new JSONObject().put("endpointID", "nobody").put("endpointTypeID", "301").put("customerID", customer));
        assertFalse(call("DELETE", "/emsapi/rmm/endpoints", new JSONObject().put("endpoints", unknown), "Content-Type", LIST).json().getBoolean("opmEndpointDeleteStatus"));
    }

    @Test
    void addonDeleteRemovesTheNcmDevice() throws Exception {
        long customer = customer();
        String name = "core" + System.nanoTime();
        JSONObject router = ncm(customer, name);
        // The add-on delete takes the endpoint id as a string, with no type.
        JSONArray endpoints = new JSONArray().put(new JSONObject().put("endpointID", String.valueOf(router.getLong("id"))));
        JSONObject status = call("DELETE", "/emsapi/rmm/addons/endpoints?addonName=ncmAddon", new JSONObject().put("endpoints", endpoints), "Content-Type", ADDON_LIST).json();
        assertTrue(status.getBoolean("ncmEndpointsDeleteStatus"));
        assertEquals(0, call("GET", "/emsapi/rmm/addons/endpoints?addonName=ncmAddon&deviceName=" + name, null).array().length());
        // Deleting the same device again reports false.
        JSONObject again = call("DELETE", "/emsapi/rmm/addons/endpoints?addonName=ncmAddon", new JSONObject().put("endpoints", endpoints), "Content-Type", ADDON_LIST).json();
        assertFalse(again.getBoolean("ncmEndpointsDeleteStatus"));
    }
}
