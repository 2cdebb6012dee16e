/*
 * Drives the customer and remote-office endpoints end to end. Customers are made with multipart
 * forms and offices with JSON, and the results are read back through the server's GET endpoints
 * and through the OPM peer's customer list. Most requests name the customer in the X-Customer
 * header; the summary without it fails with 1111004. Every test shares one server and database, so
 * each one makes its own customer under a distinct name, and signIn changes the default password
 * once before any test runs.
 */
package com.me.rmm.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.ServerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Customers and their remote offices, through the started server and the peers' stand-ins. */
class CustomerRemoteOfficeTest extends ServerTestBase {
    /**
     * Versioned content type that the remote-office POST and PUT requests send.
     */
    private static final String RO_TYPE = "application/remoteOfficeDetails.v1+json";

    @BeforeAll
    static void signIn() throws Exception {
        changeDefaultPassword();
    }

    /**
     * Creates an office for the customer, fails the test on any status but 200 and returns the
     * reply JSON, which holds the new remoteOfficeID.
     */
    private static JSONObject office(long customer, String name, boolean probe) throws Exception {
        Reply reply = call("POST", "/emsapi/rmmRemoteOffices", new JSONObject().put("remoteOfficeName", name).put("isProbeServerEnabled", probe),
                "Content-Type", RO_TYPE, "X-Customer", String.valueOf(customer));
        assertEquals(200, reply.status(), reply.body());
        return reply.json();
    }

    /**
     * Finds the monitoring-side customer id of a server customer by scanning the whole customer
     * list for a matching dcCustomerID; get().toString() accepts the id whether it arrives as a
     * number or a string.
     */
    private static String opmCustomer(long customer) throws Exception {
        for (Object c : call("GET", "/emsapi/rmmCustomerList", null).array())
            if (((JSONObject) c).getLong("dcCustomerID") == customer) return ((JSONObject) c).get("opmanagerCustomerID").toString();
        throw new AssertionError("no customer " + customer);
    }

    @Test
    void createAndUpdateCustomerWithLogo() throws Exception {
        Path logo = Files.createTempFile("logo", ".png");
        logo.toFile().deleteOnExit();
        // The logo is 321 zero bytes; only its size matters, because logoSize echoes it back.
        Files.write(logo, new byte[321]);
        Reply created = multipart("POST", "/emsapi/rmmCustomer", "customerName", "Acme", "customerEmail", "it@acme.test", "customerLogo", logo);
        assertEquals(200, created.status(), created.body());
        assertEquals("Acme", created.json().getString("customerName"));
        assertEquals(321, created.json().getInt("logoSize"));
        long id = created.json().getLong("customerID");
        // Each new customer gets a default office named Local Office, whose id the create reply
        // returns as defaultROID.
        assertEquals("Local Office", call("GET", "/emsapi/rmmRemoteOffices/" + created.json().get("defaultROID"), null, "X-Customer", String.valueOf(id))
                .json().getString("remoteOfficeName"));

        // Rewriting the same temp file with 77 bytes lets the update be told apart from the create
        // through logoSize.
        Files.write(logo, new byte[77]);
        Reply updated = multipart("PUT", "/emsapi/rmmCustomer", "customerID", id, "customerName", "Acme Corp", "customerEmail", "ops@acme.test", "customerLogo", logo);
        assertEquals(200, updated.status(), updated.body());
        assertEquals(77, updated.json().getInt("logoSize"));
        JSONObject summary = call("GET", "/emsapi/rmmCustomer/summary", null, "X-Customer", String.valueOf(id)).json();
        assertEquals("Acme Corp", summary.getString("customerName"));
        assertEquals("ops@acme.test", summary.getString("customerEmail"));

        // A form with no customerName gives 1113001, a name that differs from an existing one only
        // in case counts as a duplicate, and an unknown id on update gives CUSTOMER_NOT_FOUND.
        assertEquals("1113001", multipart("POST", "/emsapi/rmmCustomer", "customerEmail", "x@acme.test").json().getString("errorCode"));
        assertEquals("DUPLICATE_CUSTOMER", multipart("POST", "/emsapi/rmmCustomer", "customerName", "acme corp").json().getString("errorCode"));
        assertEquals("CUSTOMER_NOT_FOUND", multipart("PUT", "/emsapi/rmmCustomer", "customerID", 999, "customerName", "Nobody").json().getString("errorCode"));
    }

    @Test
    void customerSummaryListsItsOffices() throws Exception {
        long id = multipart("POST", "/emsapi/rmmCustomer", "customerName", "Globex", "timezone", "Asia/Kolkata").json().getLong("customerID");
        office(id, "Pune", true);
        office(id, "Chennai", false);
        Reply reply = call("GET", "/emsapi/rmmCustomer/summary", null, "X-Customer", String.valueOf(id));
        assertEquals(200, reply.status(), reply.body());
        JSONObject summary = reply.json();
        assertEquals("Globex", summary.getString("customerName"));
        // The timezone given at creation is returned with its GMT offset in front, here +05:30.
        assertEquals("(GMT+05:30) Asia/Kolkata", summary.getString("timezone"));
        // Three offices: the default Local Office plus the two added, listed in the order they
        // were made.
        assertEquals(3, summary.getInt("remoteOfficeCount"));
        assertEquals(List.of("Local Office", "Pune", "Chennai"), summary.getJSONArray("remoteOfficeDetails").toList().stream()
                .map(o -> ((Map<?, ?>) o).get("remoteOfficeName")).toList());

        Reply missing = call("GET", "/emsapi/rmmCustomer/summary", null);
        assertEquals(400, missing.status());
        assertEquals("1111004", missing.json().getString("errorCode"));
    }

    @Test
    void deleteCustomerRemovesItFromBothProducts() throws Exception {
        long id = customer("Initech");
        // The customer must show in the OPM peer's list before the delete and be gone from it
        // afterwards, so one delete removes it from both sides.
        assertTrue(send(OPM + "/api/json/customer/listCustomers", "GET", null, null).body().contains("Initech"));
        Reply deleted = call("DELETE", "/emsapi/rmmCustomer?customerID=" + id, null);
        assertEquals(200, deleted.status(), deleted.body());
        assertEquals("Initech", deleted.json().getString("customerName"));
        assertFalse(send(OPM + "/api/json/customer/listCustomers", "GET", null, null).body().contains("Initech"));
        // A second delete of the same id gives 1113001, the code also returned when no name is
        // given.
        assertEquals("1113001", call("DELETE", "/emsapi/rmmCustomer?customerID=" + id, null).json().getString("errorCode"));
    }

    @Test
    void customerIsKeptWhileAProductCannotBeReached() throws Exception {
        long id = customer("Soylent");
        // For each product in turn its port is set to BASE + 99 so it cannot be reached, and the
        // delete must then be refused with 1113003.
        for (long product : new long[] {2, 1}) {
            DBUtil.execute("UPDATE ADSProductDetails SET PORT = ? WHERE PRODUCT_ID = ?", BASE + 99, product);
            try {
                Reply refused = call("DELETE", "/emsapi/rmmCustomer?customerID=" + id, null);
                assertEquals("1113003", refused.json().getString("errorCode"), refused.body());
            } finally {
                // The finally restores the product's own port, BASE + 20 for product 1 and BASE +
                // 60 for product 2, so later tests reach both peers even if the assertion failed.
                DBUtil.execute("UPDATE ADSProductDetails SET PORT = ? WHERE PRODUCT_ID = ?", BASE + (product == 1 ? 20 : 60), product);
            }
            // After each refused delete the OPM peer still lists the customer, so a failed delete
            // removes it from neither side.
            assertTrue(send(OPM + "/api/json/customer/listCustomers", "GET", null, null).body().contains("Soylent"));
        }
    }

    @Test
    void currentTimezoneIsTheServers() throws Exception {
        JSONObject tz = call("GET", "/emsapi/rmmCustomer/currentTimezone", null).json();
        // Both values must match the JVM's default zone; getRawOffset is in milliseconds and
        // leaves out daylight saving.
        assertEquals(TimeZone.getDefault().getID(), tz.getString("timeZoneId"));
        assertEquals(TimeZone.getDefault().getRawOffset(), tz.getLong("offset"));
    }

    @Test
    void remoteOfficeGetUpdateSummaryDelete() throws Exception {
        long id = customer("Umbrella");
        String c = String.valueOf(id);
        String ro = office(id, "Berlin", false).getString("remoteOfficeID");
        JSONObject got = call("GET", "/emsapi/rmmRemoteOffices/" + ro, null, "X-Customer", c).json();
        assertEquals("Berlin", got.getString("remoteOfficeName"));
        assertFalse(got.getBoolean("isProbeServerEnabled"));

        JSONObject updated = call("PUT", "/emsapi/rmmRemoteOffices/" + ro, new JSONObject().put("remoteOfficeName", "Berlin Mitte").put("isProbeServerEnabled", true),
                "Content-Type", RO_TYPE, "X-Customer", c).json();
        assertEquals("Berlin Mitte", updated.getString("remoteOfficeName"));
        assertTrue(updated.getBoolean("isProbeServerEnabled"));

        // A computer posted to the DC peer in this office with a Linux OS makes the summary report
        // computerDevices 1 and islinuxEnabled true.
        send(DC + "/peer/devices", "POST", new JSONObject().put("customerID", id).put("remoteOfficeID", Long.valueOf(ro)).put("os", "Debian Linux"), null);
        JSONObject summary = call("GET", "/emsapi/rmmRemoteOffices/summary?remoteOfficeID=" + ro, null, "X-Customer", c).json();
        assertEquals("Berlin Mitte", summary.getString("remoteOfficeName"));
        assertEquals(1, summary.getInt("computerDevices"));
        assertTrue(summary.getBoolean("islinuxEnabled"));
        assertTrue(summary.getBoolean("isProbeServerEnabled"));

        // A second office with no devices can be deleted, after which GET, summary and PUT each
        // report REMOTE_OFFICE_NOT_FOUND, the GET with status 400.
        String empty = office(id, "Hamburg", true).getString("remoteOfficeID");
        assertEquals("deleted", call("DELETE", "/emsapi/rmmRemoteOffices/" + empty, null, "X-Customer", c).json().getString("status"));
        Reply gone = call("GET", "/emsapi/rmmRemoteOffices/" + empty, null, "X-Customer", c);
        assertEquals(400, gone.status());
        assertEquals("REMOTE_OFFICE_NOT_FOUND", gone.json().getString("errorCode"));
        assertEquals("REMOTE_OFFICE_NOT_FOUND", call("GET", "/emsapi/rmmRemoteOffices/summary?remoteOfficeID=" + empty, null, "X-Customer", c).json().getString("errorCode"));
        assertEquals("REMOTE_OFFICE_NOT_FOUND", call("PUT", "/emsapi/rmmRemoteOffices/" + empty, new JSONObject().put("description", "x"),
                "Content-Type", RO_TYPE, "X-Customer", c).json().getString("errorCode"));
        // The first office now holds a device, so its delete is refused with REMOTE_OFFICE_IN_USE.
        assertEquals("REMOTE_OFFICE_IN_USE", call("DELETE", "/emsapi/rmmRemoteOffices/" + ro, null, "X-Customer", c).json().getString("errorCode"));
    }

    @Test
    void probeDetailsFollowTheProbesState() throws Exception {
        long id = customer("Hooli");
        String c = String.valueOf(id), opm = opmCustomer(id);
        String ro = office(id, "Lyon", true).getString("remoteOfficeID");
        String path = "/emsapi/rmmRemoteOffices/probeDetails?remoteOfficeID=" + ro + "&opmCustomerID=" + opm;
        JSONObject waiting = call("GET", path, null, "X-Customer", c).json().getJSONObject("PRIMARY");
        // Before any probe exists the PRIMARY entry has severity 7 and a download link whose
        // probeName is the customer name, an underscore and the office name.
        assertEquals("7", waiting.getString("severity"));
        assertEquals(OPM + "/api/json/probe/downloadProbeZip?probeName=Hooli_Lyon&selCustomerID=" + opm + "&regionID=-1", waiting.getString("downloadProbeKeyUrl"));
        String nord = office(id, "Lyon Nord", true).getString("remoteOfficeID");
        // The space in an office name is form-encoded as + inside the probeName parameter.
        assertTrue(call("GET", "/emsapi/rmmRemoteOffices/probeDetails?remoteOfficeID=" + nord + "&opmCustomerID=" + opm, null, "X-Customer", c).json()
                .getJSONObject("PRIMARY").getString("downloadProbeKeyUrl").contains("probeName=Hooli_Lyon+Nord&"));

        // Once the OPM peer has a probe with that exact name and one device under it, severity
        // turns to 5, the link becomes --, and endpointsCount counts that device.
        send(OPM + "/peer/probes", "POST", new JSONObject().put("customerID", opm).put("probeName", "Hooli_Lyon"), null);
        send(OPM + "/peer/devices", "POST", new JSONObject().put("customerID", opm).put("probeName", "Hooli_Lyon").put("name", "switch-1"), null);
        JSONObject running = call("GET", path, null, "X-Customer", c).json().getJSONObject("PRIMARY");
        assertEquals("5", running.getString("severity"));
        assertEquals("--", running.getString("downloadProbeKeyUrl"));
        assertEquals(1, running.getInt("endpointsCount"));

        // An office id that was never made gives REMOTE_OFFICE_NOT_FOUND.
        assertEquals("REMOTE_OFFICE_NOT_FOUND", call("GET", "/emsapi/rmmRemoteOffices/probeDetails?remoteOfficeID=9999&opmCustomerID=" + opm, null, "X-Customer", c)
                .json().getString("errorCode"));
    }

    @Test
    void probeDownloadInfoPointsAtTheMonitoringServer() throws Exception {
        JSONObject info = call("GET", "/emsapi/rmmRemoteOffices/getProbeExeDownloadInfo", null).json();
        // Both installer links are built on the OPM base URL, one per os value.
        assertEquals(OPM + "/api/json/probe/installer?os=linux", info.getString("linux"));
        assertEquals(OPM + "/api/json/probe/installer?os=windows", info.getString("windows"));
    }

    @Test
    void monitoringEndpointListFiltersTheOfficesDevices() throws Exception {
        long id = customer("Stark");
        String c = String.valueOf(id), opm = opmCustomer(id);
        office(id, "Oslo", true);
        // Three devices sit under this office's probe and one under another probe; the name search
        // for switch keeps only this office's matches, and the DESC sort on name puts switch-c
        // before switch-b.
        for (String name : new String[] {"router-a", "switch-b", "switch-c"})
            send(OPM + "/peer/devices", "POST", new JSONObject().put("customerID", opm).put("probeName", "Stark_Oslo").put("name", name), null);
        send(OPM + "/peer/devices", "POST", new JSONObject().put("customerID", opm).put("probeName", "Stark_Other").put("name", "switch-z"), null);
        Reply reply = call("GET", "/emsapi/rmmRemoteOffices/getMonitoringEndpointList?searchKey[]=name&searchValue[]=switch&sortColumn=name&sortOrder=DESC&opmCustomerID="
                + opm + "&remoteOfficeName=Oslo&customerName=Stark", null, "X-Customer", c);
        assertEquals(200, reply.status(), reply.body());
        JSONArray rows = reply.json().getJSONArray("rows");
        assertEquals(List.of("switch-c", "switch-b"), rows.toList().stream().map(o -> ((Map<?, ?>) o).get("name")).toList());

        // Without opmCustomerID the list fails with status 500 and error code 1114006.
        Reply missing = call("GET", "/emsapi/rmmRemoteOffices/getMonitoringEndpointList?remoteOfficeName=Oslo&customerName=Stark", null, "X-Customer", c);
        assertEquals(500, missing.status());
        assertEquals("1114006", missing.json().getString("errorCode"));
    }
}
