/*
 * Drives a running server over HTTP and checks the status codes, bodies and headers it returns,
 * along with the user parameters and database values that the requests leave behind. Most tests go
 * through the base class's call and send helpers and start by calling changeDefaultPassword. The
 * layout test instead uses page, which fetches a page at the machine's host name on port BASE + 10
 * and returns the raw response so its headers can be read. The last test skips HTTP: it rewrites
 * the monitoring build file and starts RMMService directly.
 */
package com.me.rmm.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.rmm.ServerTestBase;
import com.me.rmm.util.RMMService;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The filters and servlets of web.xml and the start-failure page, met as a user or the gateway meets them. */
class WebEntryPointsTest extends ServerTestBase {

    @Test
    void loginThroughTheLayoutStoresTheLicenceLimitFlag() throws Exception {
        changeDefaultPassword();
        // The id comes back as some Number subtype, so longValue widens it to the Long that the
        // user-parameter calls take.
        Long admin = ((Number) DBUtil.getFirstValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'admin'")).longValue();
        // Setting the flag to true first means the "false" read at the end can only come from the
        // layout request resetting it.
        SyMUtil.updateUserParameter(admin, "RMM_LICENSE_LIMIT_EXCEEDED", "true");
        // an address the filter does not watch leaves the flag as it is
        assertEquals(200, call("GET", "/emsapi/rmmBuildVersion", null).status());
        assertEquals("true", SyMUtil.getUserParameter(admin, "RMM_LICENSE_LIMIT_EXCEEDED"));
        assertEquals(200, call("GET", "/rmmMainLayout", null).status());
        assertEquals("false", SyMUtil.getUserParameter(admin, "RMM_LICENSE_LIMIT_EXCEEDED"));
    }

    @Test
    void restrictedAddressIsForbidden() throws Exception {
        changeDefaultPassword();
        // The body is an empty object, so the 403 with error code IAM0002 is expected from the
        // address alone.
        Reply reply = call("POST", "/emsapi/licensing/upgrade", new JSONObject());
        assertEquals(403, reply.status());
        assertEquals("IAM0002", reply.json().getString("errorCode"));
    }

    @Test
    void layoutPagesPointTheirPolicyAtTheRequestHost() throws Exception {
        changeDefaultPassword();
        // The real host name is used instead of localhost, so the test can look for that exact
        // name in the policy the server sends back.
        String host = InetAddress.getLocalHost().getHostName();
        // Each pair is a layout path and the element id its page must contain.
        for (String[] page : new String[][]{{"/rmmMainLayout", "rmmapp"}, {"/rmmOneMainLayout", "rmmoneapp"}}) {
            HttpResponse<String> reply = page(host, page[0], PASSWORD);
            assertEquals(200, reply.statusCode());
            assertTrue(reply.body().contains("id=\"" + page[1] + "\""));
            String policy = reply.headers().firstValue("Content-Security-Policy").orElse("");
            // The whole policy is the failure message, so a mismatch shows what was sent.
            assertTrue(policy.contains("http://" + host + ":8110") && policy.contains("https://" + host + ":8111"), policy);
        }
        // The same page with a wrong password must give 401, so the layout needs valid Basic
        // credentials.
        assertEquals(401, page(host, "/rmmMainLayout", "wrong").statusCode());
    }

    @Test
    void secureGatewayGetsTheServerDetailsWithTheMonitoringPort() throws Exception {
        changeDefaultPassword();
        // Both NAT ports are set to BASE + 10. The reply must still give monPort as BASE + 60, so
        // monPort does not echo natMonitoringHttpsPort.
        int port = BASE + 10;
        call("POST", "/emsapi/rmmSaveNatSettings", new JSONObject().put("natAddress", "gateway.example").put("natHttpsPort", port)
                .put("natMonitoringHttpsPort", port).put("isNatForSgsConfigured", true), "Content-Type", "application/natSettingsParameters.v1+json");
        // The key is sent Base64-encoded, and the SGS_AUTH_TOKEN check below expects the plain
        // "gateway-token-1", so the server stores the decoded text.
        String token = Base64.getEncoder().encodeToString("gateway-token-1".getBytes(StandardCharsets.UTF_8));
        Reply reply = send(RMM + "/servlets/ForwardingServerStatus?action=getServerDetails", "POST", new JSONObject().put("sgskey", token), "admin:" + PASSWORD);
        assertEquals(200, reply.status(), reply.body());
        JSONObject details = reply.json();
        assertEquals(String.valueOf(port), details.getString("httpsPortMsp"));
        assertEquals(String.valueOf(BASE + 60), details.getString("monPort"));
        assertFalse(details.has("ErrorMsg"));
        assertEquals("gateway-token-1", DBUtil.getParam("AdvancedSecurityParams", "SGS_AUTH_TOKEN"));
        // A wrong password is refused with 401 even when the body has no key.
        assertEquals(401, send(RMM + "/servlets/ForwardingServerStatus?action=getServerDetails", "POST", new JSONObject(), "admin:wrong").status());
    }

    @Test
    void differentMonitoringBuildShowsTheSolutionPage() throws Exception {
        // normalize folds the ".." so the file sits in MonitoringCentral beside home.
        Path conf = home.resolve("../MonitoringCentral/conf/RMM/rmm-fw.conf").normalize();
        Path page = home.resolve("maintenance_mode.html");
        // The saved text is written back in finally, so later tests see the original build number
        // even if a start throws.
        String saved = Files.readString(conf);
        try {
            // a build number that is no number: the check stops and writes no page
            Files.writeString(conf, "rmm_fw_buildnumber=24x\n");
            new RMMService().synchronousStart();
            assertFalse(Files.exists(page));
            // With 2300 the start is expected to find the monitoring build older than the
            // management build and to write the page.
            Files.writeString(conf, "rmm_fw_buildnumber=2300\n");
            new RMMService().synchronousStart();
        } finally {
            Files.writeString(conf, saved);
        }
        // The page is read after the restore, so it persists beyond the start that wrote it.
        String html = Files.readString(page);
        assertTrue(html.contains("The monitoring server build is older than the management server build."), html);
        assertTrue(html.contains("Upgrade the RMM monitoring server"), html);
    }

    private static HttpResponse<String> page(String host, String path, String secret) throws Exception {
        // For example, the secret "wrong" sends Basic with the Base64 of "admin:wrong", which the
        // layout test expects to be refused.
        String basic = Base64.getEncoder().encodeToString(("admin:" + secret).getBytes(StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + host + ":" + (BASE + 10) + path))
                .header("Authorization", "Basic " + basic).build(), HttpResponse.BodyHandlers.ofString());
    }
}
