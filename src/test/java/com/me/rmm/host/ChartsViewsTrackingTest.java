/*
 * Builds one data set in data before the tests: a customer with a second office named Berlin, four
 * computers and two mobiles in the DC peer, one computer moved to another customer, and one device
 * with severity 1 in the OPM peer. Each test reads charts, client tables or tracking data and
 * compares counts against that set. For example, the device-by-type chart shows 3 computers, not
 * 4, because the macOS one belongs to the other customer. Tables and charts are filtered by
 * customer since other customers share the database.
 */
package com.me.rmm.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.ServerTestBase;
import com.me.rmm.remoteoffice.RMMRemoteOfficeHandler;
import com.me.rmm.server.metracker.MERMMTrackerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Charts, client tables and the usage-tracking data, computed from customers and devices made through the server and its peers. */
class ChartsViewsTrackingTest extends ServerTestBase {
    /**
     * Set once in data and read by every helper and test; computer and mobile read it, so it is
     * assigned before they are called.
     */
    private static long customer;
    private static String name = "ChartCo";

    @BeforeAll
    static void data() throws Exception {
        changeDefaultPassword();
        customer = customer(name);
        long berlin = call("POST", "/emsapi/rmmRemoteOffices", new JSONObject().put("remoteOfficeName", "Berlin"),
                "Content-Type", "application/remoteOfficeDetails.v1+json", "X-Customer", String.valueOf(customer)).json().getLong("remoteOfficeID");
        // The Ubuntu computer goes into the Berlin office and is marked isDS, which the office
        // list shows as DS status Running; the macOS computer is given another customer's id, so
        // this customer's counts leave it out.
        JSONObject[] devices = {computer("Windows 11", 0), computer("Windows 11", 3), computer("Ubuntu", 1).put("remoteOfficeID", berlin).put("isDS", true),
                computer("macOS", 0).put("customerID", customer("OtherCo")), mobile(), mobile()};
        for (JSONObject device : devices) {
            assertEquals(200, send(DC + "/peer/devices", "POST", device, null).status());
        }
        // A device with severity 1 is charted as Critical.
        assertEquals(200, send(OPM + "/peer/devices", "POST", new JSONObject().put("customerID", customer).put("name", "sw1").put("severity", 1), null).status());
    }

    private static JSONObject computer(String os, int missingPatches) {
        return new JSONObject().put("customerID", customer).put("os", os).put("missingPatches", missingPatches);
    }

    private static JSONObject mobile() {
        return new JSONObject().put("customerID", customer).put("kind", "mobile");
    }

    /**
     * Reads the first series of the chart as a label-to-count map; each point is a two-element
     * array, label then value, and the call fails the test on any status but 200.
     */
    private static Map<String, Long> chart(String graph) throws Exception {
        Reply reply = call("GET", "/emsapi/host/graphs/" + graph + "?customerID=" + customer, null, "X-Customer", String.valueOf(customer));
        assertEquals(200, reply.status(), reply.body());
        Map<String, Long> values = new HashMap<>();
        for (Object point : reply.json().getJSONObject("seriesdata").getJSONArray("chartdata").getJSONArray(0)) {
            values.put(((JSONArray) point).getString(0), ((JSONArray) point).getLong(1));
        }
        return values;
    }

    /** The rows of a client table that belong to the customer. */
    private static List<JSONObject> rows(String view) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (Object row : call("GET", "/emsapi/host/views/" + view, null).json().getJSONArray("rows")) {
            // Every cell is an object with a VALUE field; only rows whose customer id matches this
            // class's customer are kept.
            if (((JSONObject) row).getJSONObject("CustomerInfo.CUSTOMER_ID").getLong("VALUE") == customer) {
                rows.add((JSONObject) row);
            }
        }
        return rows;
    }

    @Test
    void chartsCountThePeersDevices() throws Exception {
        assertEquals(3L, chart("rmm_device_by_type").get("Computer"));
        assertEquals(1L, chart("opm_network_by_severity").get("Critical"));
        assertEquals(2L, chart("rmm_mob_last_contact_time").get("inactive0to3"));
    }

    @Test
    void computersByOsCountOnlyTheCustomersComputers() throws Exception {
        // Windows 11 counts 2 and Ubuntu 1, while the other customer's macOS is absent; a
        // non-numeric branch gives 500.
        assertEquals(Map.of("Windows 11", 2L, "Ubuntu", 1L), chart("rmm_computer_by_os"));
        assertEquals(500, call("GET", "/emsapi/host/graphs/rmm_computer_by_os?branch=abc", null).status());
    }

    @Test
    void systemHealthFollowsTheMissingPatches() throws Exception {
        // Healthy 1 and Vulnerable 2 match the one computer with 0 missing patches and the two
        // with 3 and 1.
        assertEquals(Map.of("Healthy", 1L, "Vulnerable", 2L), chart("rmm_system_health_summary"));
    }

    @Test
    void tablesListWhatWasMade() throws Exception {
        JSONArray computers = new JSONArray().put(new JSONObject().put("customerName", name).put("endpointsCount", 1));
        JSONArray mobiles = new JSONArray().put(new JSONObject().put("customerName", name).put("endpointsCount", 2));
        // Pushes 1 computer and 2 mobiles for the customer by name, so MANAGED_DEVICES reads 3;
        // BranchOffice_Count 2 is the default office plus Berlin.
        send(DC + "/ads/setManagedEndpointsCount", "POST", new JSONObject().put("productTag", "DC").put("isCustomerDeleted", false)
                .put("managedComputerCount", computers).put("managedDeviceCount", mobiles), null);
        JSONObject row = rows("rmmCustomerList").get(0);
        assertEquals(name, row.getJSONObject("CustomerInfo.CUSTOMER_NAME").getString("VALUE"));
        assertEquals(3, row.getJSONObject("MANAGED_DEVICES").getLong("VALUE"));
        assertEquals(2, row.getJSONObject("BranchOffice_Count").getLong("VALUE"));
        JSONObject user = call("GET", "/emsapi/host/views/rmmUserList", null).json().getJSONArray("rows").getJSONObject(0);
        // The admin login is expected as the first user row.
        assertEquals("admin", user.getJSONObject("AaaLogin.NAME").getString("VALUE"));
        assertTrue(call("GET", "/emsapi/host/views/rmmActiveSessions", null).json().getJSONArray("rows").length() > 0);
        // a technician asking with a login id that is no number sees its own sessions alone
        call("POST", "/emsapi/users", new JSONObject().put("userName", "charttech").put("password", "Tech@12345678901").put("roleID", 2)
                .put("email", "charttech@example.test").put("customerIDs", new JSONArray().put(customer)), "Content-Type", "application/userAddition.v1+json");
        // The expected count is read straight from the session tables for that login, so the
        // assertion holds however many sessions it has.
        JSONArray own = send(RMM + "/emsapi/host/views/rmmActiveSessions?loginID=abc", "GET", null, "charttech:Tech@12345678901").json().getJSONArray("rows");
        assertEquals(DBUtil.getFirstValue("SELECT count(*) FROM AaaAccSession s JOIN AaaAccount a ON a.ACCOUNT_ID = s.ACCOUNT_ID"
                + " JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID WHERE l.NAME = ?", "charttech"), (long) own.length());
        // A view name that is not mapped answers 404.
        assertEquals(404, call("GET", "/emsapi/host/views/rmmNoSuchView", null).status());
    }

    @Test
    void officeListShowsTheDsStatusAndTheDefaultOffice() throws Exception {
        Map<String, JSONObject> offices = new HashMap<>();
        for (JSONObject row : rows("rmmRemoteOfficeList")) {
            offices.put(row.getJSONObject("BranchOfficeDetails.BRANCH_OFFICE_NAME").getString("VALUE"), row);
        }
        assertEquals(name, offices.get("Berlin").getJSONObject("CustomerInfo.CUSTOMER_NAME").getString("VALUE"));
        // Berlin holds the isDS computer and shows Running; the default office has none and shows
        // --, and only it is flagged isDefault.
        assertEquals("Running", offices.get("Berlin").getJSONObject("DS_STATUS").get("VALUE"));
        assertFalse(offices.get("Berlin").getJSONObject("ACTION").getJSONObject("PAYLOAD").getBoolean("isDefault"));
        assertEquals("--", offices.get("Local Office").getJSONObject("DS_STATUS").get("VALUE"));
        assertTrue(offices.get("Local Office").getJSONObject("ACTION").getJSONObject("PAYLOAD").getBoolean("isDefault"));
        // loading the list reads the customers' agent settings too
        assertEquals(Map.of("isLinuxSettingsConfigured", false), RMMRemoteOfficeHandler.getInstance().getAgentSettings().get(name));
    }

    @Test
    void trackingDataIsBuiltNotSent() throws Exception {
        JSONObject forms = call("GET", "/emsapi/host/tracking", null).json().getJSONObject("forms");
        JSONObject details = new JSONObject(forms.getJSONObject("inputgeneralsettings").getString("RMMDetails"));
        // TotalRemoteOffices is 3: this customer's two offices plus the other customer's default
        // office.
        assertEquals(3, details.getInt("TotalRemoteOffices"));
        assertTrue(details.getJSONObject("CustomerDetails").has(String.valueOf(customer)), details.toString());
        // a product without remote offices counts none for each customer
        assertEquals(0, MERMMTrackerUtil.getInstance().getProductWiseRemoteOfficeCount(99L).get(customer));
        // A wrong password is refused with 401.
        assertEquals(401, send(RMM + "/emsapi/host/tracking", "GET", null, "admin:wrong").status());
    }
}
