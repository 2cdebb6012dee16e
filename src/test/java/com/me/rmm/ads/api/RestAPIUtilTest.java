/*
 * Checks the REST client against a local echo server. setUp stores one product whose host and port
 * point at an in-process HttpServer, plus four named APIs for it, so RestAPI and RestAPIUtil take
 * URLs, methods and headers from those rows. The server replies with the method, URI and body it
 * received, so each test can assert on what the client actually sent. Paths ending in /fail get a
 * 409 with an error object, and /empty gets a 200 with no body. Both tests share the rows and the
 * server, and the server is created before the product row so its port can be stored.
 */
package com.me.rmm.ads.api;

import static org.junit.jupiter.api.Assertions.*;

import com.me.rmm.TestDb;
import com.me.rmm.ads.RmmApiErrorHandling;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestAPIUtilTest {
    static HttpServer server;
    static final Long PRODUCT = 9L;

    @BeforeAll
    static void setUp() throws Exception {
        TestDb.init();
        // Port 0 lets the system pick a free port; the real one is read back with
        // getAddress().getPort() when the product details row is written.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> { // echoes the request; /fail answers an error, /empty nothing
            String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject reply = path.endsWith("/fail") ? new JSONObject().put("errorCode", "E1").put("errorMsg", "refused")
                    : new JSONObject().put("method", ex.getRequestMethod()).put("uri", ex.getRequestURI().toString()).put("body", body);
            byte[] out = path.endsWith("/empty") ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, which is what the empty reply
            // needs, since 0 would mean chunked encoding; /fail answers 409 so the client sees an
            // error status that still carries a JSON body.
            ex.sendResponseHeaders(path.endsWith("/fail") ? 409 : 200, out.length == 0 ? -1 : out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        TestDb.add("ADSProducts", "PRODUCT_ID", PRODUCT, "PRODUCT_NAME", "Echo", "TAG_NAME", "Echo", "COMPONENT_NAME", "Echo");
        TestDb.add("ADSProductDetails", "PRODUCT_ID", PRODUCT, "PROTOCOL", "http", "HOST", "localhost", "PORT", server.getAddress().getPort());
        // The URL template holds {loginID} and {remoteOfficeID} placeholders, filled from the path
        // properties, and the headers column is a JSON object that getAPIHeaders turns into
        // Properties.
        TestDb.add("ADSProductAPIs", "PRODUCT_ID", PRODUCT, "API_NAME", "SET_USER", "API_URL", "/users/{loginID}/ro/{remoteOfficeID}",
                "API_METHOD", "PUT", "API_HEADERS", "{\"Content-Type\":\"application/json\"}");
        TestDb.add("ADSProductAPIs", "PRODUCT_ID", PRODUCT, "API_NAME", "LIST", "API_URL", "/items", "API_METHOD", "GET");
        TestDb.add("ADSProductAPIs", "PRODUCT_ID", PRODUCT, "API_NAME", "FAIL", "API_URL", "/fail", "API_METHOD", "POST");
        TestDb.add("ADSProductAPIs", "PRODUCT_ID", PRODUCT, "API_NAME", "EMPTY", "API_URL", "/empty", "API_METHOD", "DELETE");
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    @Test
    void pathParamsAndJsonBody() throws Exception {
        Properties path = new Properties(), params = new Properties();
        path.put("loginID", 5L);
        path.put("remoteOfficeID", "a b");
        params.put("name", "x");
        Long apiId = RestAPIUtil.getAPIId(PRODUCT, "SET_USER");
        Properties headers = RestAPIUtil.getAPIHeaders(apiId);
        headers.setProperty("X-Customer", "1");
        JSONObject reply = (JSONObject) new RestAPI().execute(PRODUCT, apiId, path, params, headers, true);
        assertEquals("PUT", reply.getString("method"));
        // The Long 5 is written as plain text, and the space in "a b" is percent-encoded as %20
        // because it sits in a path segment.
        assertEquals("/users/5/ro/a%20b", reply.getString("uri"));
        // For this PUT the params are sent as a JSON object in the body, so the echoed body string
        // is parsed again to read name.
        assertEquals("x", new JSONObject(reply.getString("body")).getString("name"));
        // a caller's header stays its own: the registry's defaults are unchanged
        assertNull(RestAPIUtil.getAPIHeaders(apiId).getProperty("X-Customer"));
    }

    @Test
    void queryParamsErrorsAndEmptyReplies() throws Exception {
        Properties params = new Properties();
        params.put("q", "1 2");
        RestAPI api = new RestAPI();
        // For a GET the params become a query string, where the space is form-encoded as + rather
        // than the %20 used in the path above.
        assertEquals("/items?q=1+2", ((JSONObject) api.execute(PRODUCT, "LIST", params, new Properties())).getString("uri"));
        // getResponseJSON gives the parsed reply of the last execute on the same RestAPI instance.
        assertEquals("GET", api.getResponseJSON().getString("method"));
        // A 409 still yields the parsed error object rather than null, and apiResponseCheck maps a
        // reply with an errorCode to Failed.
        Object failed = api.execute(PRODUCT, "FAIL", params, new Properties());
        assertEquals("E1", ((JSONObject) failed).getString("errorCode"));
        assertEquals("Failed", RmmApiErrorHandling.apiResponseCheck(PRODUCT, failed));
        // A reply with no body comes back as an empty string, both from execute and from
        // getResponseText.
        assertEquals("", api.execute(PRODUCT, "EMPTY", new Properties(), new Properties()));
        assertEquals("", api.getResponseText());
        // An API name with no row for the product gives null; apiResponseCheck passes null through
        // as null, and a JSON array counts as Success.
        assertNull(api.execute(PRODUCT, "NO_SUCH_API", params, new Properties()));
        assertNull(RmmApiErrorHandling.apiResponseCheck(PRODUCT, null));
        assertEquals("Success", RmmApiErrorHandling.apiResponseCheck(PRODUCT, new org.json.JSONArray()));
    }
}
