/*
 * Checks single sign-on by form post: the admin session gets a ticket from the host's ticket
 * route, and a separate cookie-keeping client posts it with a login name to /sso/login. The test
 * tries, in order, a wrong ticket, the right ticket, a follow-up request carried only by the new
 * session cookie, and the same ticket under another name.
 */
package com.me.rmm.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.rmm.ServerTestBase;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Single sign-on with the ticket of a signed-in session, as an integrated product hands it on. */
class SsoLoginTest extends ServerTestBase {

    @Test
    void ticketOpensASession() throws Exception {
        changeDefaultPassword();
        String ticket = call("GET", "/emsapi/host/sso/ticket", null).json().getString("ticket");
        // The client's own cookie manager keeps the session cookie from the login, so the later
        // ticket request works without credentials only if that login opened a session.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // Tried first, while the client holds no cookie, so this 401 cannot come from an earlier
        // session.
        assertEquals(401, login(browser, "admin", "not-a-ticket").statusCode());
        HttpResponse<String> login = login(browser, "admin", ticket);
        assertEquals(200, login.statusCode(), login.body());
        assertEquals(1, new JSONObject(login.body()).getLong("loginID"));
        // Sent with no credentials at all, so the 200 and the admin name depend on the cookie set
        // by the login above.
        HttpResponse<String> page = browser.send(HttpRequest.newBuilder(URI.create(RMM + "/emsapi/host/sso/ticket")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode(), page.body());
        assertEquals("admin", new JSONObject(page.body()).getString("loginName"));
        assertEquals(401, login(browser, "nobody", ticket).statusCode());
    }

    private static HttpResponse<String> login(HttpClient client, String name, String ticket) throws Exception {
        // Only the ticket is percent-encoded; the login name and the fixed service name go into
        // the form body as they are.
        String form = "loginName=" + name + "&serviceName=System&ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8);
        return client.send(HttpRequest.newBuilder(URI.create(RMM + "/sso/login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
