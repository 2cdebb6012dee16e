package com.me.rmm.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.rmm.ServerTestBase;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Charts, client tables and the usage-tracking data, computed from customers and devices made through the server and its peers. */
class ChartsViewsTrackingTest extends ServerTestBase {
    private static long customer;
    private static String name = "ChartCo";

    @BeforeAll
    static void data() throws Exception {
        changeDefaultPassword();
        customer = customer(name);
        for (String kind : new String[] {"computer", "mobile", "mobile"}) {
            assertEquals(200, send(DC + "/peer/devices", "POST", new JSONObject().put("customerID", customer).put("kind", kind), null).status());
        }
        assertEquals(200, send(OPM + "/peer/devices", "POST", new JSONObject().put("customerID", customer).put("name", "sw1").put("severity", 1), null).status());
    }

    private static Map<String, Long> chart(String graph) throws Exception {
        Reply reply = call("GET", "/emsapi/host/graphs/" + graph + "?customerID=" + customer, null, "X-Customer", String.valueOf(customer));
        assertEquals(200, reply.status(), reply.body());
        Map<String, Long> values = new HashMap<>();
        for (Object point : reply.json().getJSONObject("seriesdata").getJSONArray("chartdata").getJSONArray(0)) {
            values.put(((JSONArray) point).getString(0), ((JSONArray) point).getLong(1));
        }
        return values;
    }

    @Test
    void chartsCountThePeersDevices() throws Exception {
        assertEquals(1L, chart("rmm_device_by_type").get("Computer"));
        assertEquals(1L, chart("opm_network_by_severity").get("Critical"));
        assertEquals(2L, chart("rmm_mob_last_contact_time").get("inactive0to3"));
        assertEquals(500, call("GET", "/emsapi/host/graphs/rmm_computer_by_os?branch=abc", null).status());
    }

    @Test
    void tablesListWhatWasMade() throws Exception {
        JSONArray computers = new JSONArray().put(new JSONObject().put("customerName", name).put("endpointsCount", 1));
        JSONArray mobiles = new JSONArray().put(new JSONObject().put("customerName", name).put("endpointsCount", 2));
        send(DC + "/ads/setManagedEndpointsCount", "POST", new JSONObject().put("productTag", "DC").put("isCustomerDeleted", false)
                .put("managedComputerCount", computers).put("managedDeviceCount", mobiles), null);
        JSONObject row = call("GET", "/emsapi/host/views/rmmCustomerList", null).json().getJSONArray("rows").getJSONObject(0);
        assertEquals(name, row.getJSONObject("CustomerInfo.CUSTOMER_NAME").getString("VALUE"));
        assertEquals(3, row.getJSONObject("MANAGED_DEVICES").getLong("VALUE"));
        assertEquals(1, row.getJSONObject("BranchOffice_Count").getLong("VALUE"));
        JSONObject office = call("GET", "/emsapi/host/views/rmmRemoteOfficeList", null).json().getJSONArray("rows").getJSONObject(0);
        assertEquals(name, office.getJSONObject("CustomerInfo.CUSTOMER_NAME").getString("VALUE"));
        JSONObject user = call("GET", "/emsapi/host/views/rmmUserList", null).json().getJSONArray("rows").getJSONObject(0);
        assertEquals("admin", user.getJSONObject("AaaLogin.NAME").getString("VALUE"));
        assertTrue(call("GET", "/emsapi/host/views/rmmActiveSessions", null).json().getJSONArray("rows").length() > 0);
        assertEquals(404, call("GET", "/emsapi/host/views/rmmNoSuchView", null).status());
    }

    @Test
    void trackingDataIsBuiltNotSent() throws Exception {
        JSONObject forms = call("GET", "/emsapi/host/tracking", null).json().getJSONObject("forms");
        JSONObject details = new JSONObject(forms.getJSONObject("inputgeneralsettings").getString("RMMDetails"));
        assertEquals(1, details.getInt("TotalRemoteOffices"));
        assertTrue(details.getJSONObject("CustomerDetails").has(String.valueOf(customer)), details.toString());
        assertEquals(401, send(RMM + "/emsapi/host/tracking", "GET", null, "admin:wrong").status());
    }
}
