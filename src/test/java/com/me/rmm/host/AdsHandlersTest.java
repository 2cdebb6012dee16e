/*
 * Plays the integrated products' side: managed-endpoint counts are pushed to the ADS handlers and
 * read back through the license usage APIs, and a form-encoded notification is posted. Counts add
 * up across both pushes: 7 computers and 2 mobiles from the first, plus 3 from the second, give 12
 * managed endpoints, and the 2 mobiles also count as MDM devices.
 */
package com.me.rmm.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.rmm.ServerTestBase;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The ADS handlers and the notification handler, called as the integrated products call them. */
class AdsHandlersTest extends ServerTestBase {

    @Test
    void pushedCountsShowInTheUsage() throws Exception {
        changeDefaultPassword();
        // The name the server returns is reused, because the pushed counts are matched to the
        // customer by name.
        String name = multipart("POST", "/emsapi/rmmCustomer", "customerName", "AdsCo").json().getString("customerName");
        JSONArray computers = new JSONArray().put(new JSONObject().put("customerName", name).put("endpointsCount", 7));
        JSONArray mobiles = new JSONArray().put(new JSONObject().put("customerName", name).put("endpointsCount", 2));
        Reply set = send(DC + "/ads/setManagedEndpointsCount", "POST", new JSONObject().put("productTag", "DC").put("isCustomerDeleted", false)
                .put("managedComputerCount", computers).put("managedDeviceCount", mobiles), null);
        // This push alone reports 9, the 7 computers plus the 2 mobiles.
        assertEquals(9, set.json().getLong("managedEndpointsCount"), set.body());
        Reply update = send(DC + "/ads/updateManagedEndpointsCount", "POST", new JSONObject().put("managedStatus", 1).put("productTag", "OpManager")
                .put("countDetails", new JSONArray().put(new JSONObject().put("customerName", name).put("endpointsCount", 3))), null);
        // The second push is tallied apart as managedOPMEndpointsCount, 3, before both are summed
        // in the usage.
        assertEquals(3, update.json().getLong("managedOPMEndpointsCount"), update.body());
        JSONObject usage = call("GET", "/emsapi/rmm/license/usageStatus", null).json();
        assertEquals(12, usage.getLong("managedEndpointsCount"));
        assertEquals(2, usage.getLong("managedMDMDevicesCount"));
        JSONObject ads = send(RMM + "/ads/licenseUsage", "GET", null, null).json();
        assertEquals("success", ads.getString("Response"));
        assertEquals(12, ads.getLong("managedEndpointsCount"));
        // The licence spelling of the path is not mapped and answers 404.
        assertEquals(404, send(RMM + "/ads/licenceUsage", "GET", null, null).status());
        // a caller at no integrated product's host is refused
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), BASE + 10, InetAddress.getByName("127.0.0.2"), 0)) {
            socket.getOutputStream().write("GET /ads/licenseUsage HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertTrue(new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8).startsWith("HTTP/1.1 403"));
        }
    }

    @Test
    void notificationsAreHandled() throws Exception {
        // NOTIFICATION_PARAMS is URL-encoded JSON; a well-formed object gets the notification name
        // echoed back.
        assertEquals("PRODUCT_DOWN_NOTIFIER", notify("NOTIFICATION_NAME=PRODUCT_DOWN_NOTIFIER&NOTIFICATION_PARAMS=%7B%22productTag%22%3A%22DC%22%7D").json().getString("NOTIFICATION_NAME"));
        // A params value that is not valid JSON is answered with 400.
        Reply bad = notify("NOTIFICATION_NAME=PRODUCT_DOWN_NOTIFIER&NOTIFICATION_PARAMS=%7Bbroken");
        assertEquals(400, bad.status(), bad.body());
    }

    /**
     * Posts the form with HttpClient so the body stays form-encoded, and wraps status and body in
     * a Reply.
     */
    private static Reply notify(String form) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RMM + "/ads/notification"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body());
    }
}
