/*
 * Each test makes a customer, posts devices and probes straight to the peers' /peer endpoints,
 * then reads them back through the server's dashboard and device-list APIs. peer fails the test on
 * any status but 200, so a broken setup shows where it happens rather than at a later assertion.
 */
package com.me.rmm.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.me.rmm.ServerTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The dashboard's probe contact times (RMMAPI) and the merged device list (DCAPI), from devices and probes made in the peers. */
class DashboardDeviceListTest extends ServerTestBase {

    @BeforeAll
    static void signIn() throws Exception {
        changeDefaultPassword();
    }

    private static void peer(String url, JSONObject body) throws Exception {
        Reply reply = send(url, "POST", body, null);
        assertEquals(200, reply.status(), reply.body());
    }

    @Test
    void probeLastContactTimeListsTheInstalledProbes() throws Exception {
        long customer = customer("Probes Inc");
        // The reply maps a probe named Local Office-probe to roName Local Office, the customer's
        // default office, and passes natName through.
        peer(OPM + "/peer/probes", new JSONObject().put("customerID", customer).put("probeName", "Local Office-probe").put("natName", "probe-host"));
        // The customer id also serves as opmCustomerID, since the peer probe was posted under that
        // same id.
        JSONArray probes = call("GET", "/emsapi/dashboard/opmProbeLastContactTime?opmCustomerID=" + customer, null, "X-Customer", String.valueOf(customer)).array();
        assertEquals(1, probes.length());
        JSONObject probe = probes.getJSONObject(0);
        assertEquals("Local Office", probe.getString("roName"));
        assertEquals("probe-host", probe.getString("natName"));
        assertEquals("Running", probe.getString("serverStatus"));
        assertFalse(probe.getString("lastContact").isEmpty());
    }

    @Test
    void deviceListMergesTheManagedDevicesOfBothPeers() throws Exception {
        long customer = customer("Devices Inc");
        peer(DC + "/peer/devices", new JSONObject().put("customerID", customer).put("name", "pc-1"));
        peer(DC + "/peer/devices", new JSONObject().put("customerID", customer).put("name", "pc-2"));
        // kind mobile with device_type 2 makes an MDM device that the list reports as category
        // Tablet; the two devices without kind count as uemDevices.
        peer(DC + "/peer/devices", new JSONObject().put("customerID", customer).put("kind", "mobile").put("name", "tab-1").put("device_type", "2"));
        peer(OPM + "/peer/devices", new JSONObject().put("customerID", customer).put("name", "switch-1"));
        String id = String.valueOf(customer);
        JSONObject list = call("GET", "/dcapi/getDeviceList", null, "X-Customer", id).json();
        assertEquals(1, list.getInt("totalPages"));
        JSONObject counts = list.getJSONObject("deviceCount");
        assertEquals(2, counts.getInt("uemDevices"));
        assertEquals(1, counts.getInt("mdmDevices"));
        assertEquals(1, counts.getInt("opmDevices"));
        JSONObject details = list.getJSONObject("deviceDetails");
        assertEquals("Tablet", details.getJSONArray("mdmDevices").getJSONObject(0).getString("category"));
        assertEquals("switch-1", details.getJSONArray("opmDevices").getJSONObject(0).getString("name"));
        // With size 1, totalPages is 2, which matches the larger group, the two uemDevices, rather
        // than the four devices in all; page 3 lies past that and the body is just
        // INVALID_PAGE_NUMBER.
        assertEquals(2, call("GET", "/dcapi/getDeviceList?pageNo=2&size=1", null, "X-Customer", id).json().getInt("totalPages"));
        assertEquals("INVALID_PAGE_NUMBER", call("GET", "/dcapi/getDeviceList?pageNo=3&size=1", null, "X-Customer", id).body());
        // An unknown customer id gives the plain-text body INVALID_CUSTOMER_ID.
        assertEquals("INVALID_CUSTOMER_ID", call("GET", "/dcapi/getDeviceList", null, "X-Customer", "999").body());
    }
}
