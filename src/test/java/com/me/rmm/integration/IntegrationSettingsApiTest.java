/*
 * Exercises the help-desk integration, NAT and SAML routes through the host. Each save helper
 * posts JSON under its own versioned media type, passed as trailing header name and value pairs to
 * call. Tests share one server and run in no set order, so a test that needs a setting either sets
 * it (newIdp enables INSECURE_COMM_DISABLED) or clears it first. Identity providers are found
 * again by ID in the list from /emsapi/saml/idp, and failures are checked by status and errorCode.
 */
package com.me.rmm.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.ServerTestBase;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Help-desk integration, NAT and SAML jobs (RMMIntegrationController, RMMNatSettingsController, RMMSamlController). */
class IntegrationSettingsApiTest extends ServerTestBase {
    private static final String HELPDESK = "/emsapi/rmmIntegrations/application/helpdesk";

    @BeforeAll
    static void signIn() throws Exception {
        changeDefaultPassword();
    }

    private static Reply saveHelpdesk(JSONObject settings) throws Exception {
        return call("POST", HELPDESK + "/settings", settings, "Content-Type", "application/applicationDetails.v1+json");
    }

    private static Reply saveNat(JSONObject nat) throws Exception {
        return call("POST", "/emsapi/rmmSaveNatSettings", nat, "Content-Type", "application/natSettingsParameters.v1+json");
    }

    private static Reply saveIdp(JSONObject idp) throws Exception {
        return call("POST", "/emsapi/rmmSaveSamlSettings", idp, "Content-Type", "application/idpDetails.v1+json");
    }

    /**
     * Sets INSECURE_COMM_DISABLED before saving, because the save is refused with 1117002 while
     * that parameter is absent; returns the new provider's ID.
     */
    private static long newIdp(String name) throws Exception {
        DBUtil.setParam("SyMParameter", "INSECURE_COMM_DISABLED", "true");
        return saveIdp(new JSONObject().put("idpName", name)).json().getLong("ID");
    }

    /**
     * Scans the whole provider list for a matching ID and returns null when none matches, which
     * the delete test relies on.
     */
    private static JSONObject idp(long id) throws Exception {
        JSONArray idps = call("GET", "/emsapi/saml/idp", null).json().getJSONArray("identityProviders");
        for (int i = 0; i < idps.length(); i++) {
            if (idps.getJSONObject(i).getLong("ID") == id) return idps.getJSONObject(i);
        }
        return null;
    }

    @Test
    void helpdeskSettingsAreValidatedAndSaved() throws Exception {
        // The reply echoes the URL on port BASE + 90 and marks the settings as validated.
        JSONObject saved = saveHelpdesk(new JSONObject().put("serverURL", "http://localhost:" + (BASE + 90)).put("apiKey", "key-1")).json();
        assertEquals("http://localhost:" + (BASE + 90), saved.getString("serverURL"));
        assertTrue(saved.getBoolean("isValidated"));
        assertTrue(call("GET", HELPDESK + "/supportedFeatures", null).json().getJSONObject("uemFeatures").getBoolean("isConfigured"));
        // Without serverURL the save fails with 412 and 1117201.
        Reply noUrl = saveHelpdesk(new JSONObject().put("apiKey", "key-1"));
        assertEquals(412, noUrl.status());
        assertEquals("1117201", noUrl.json().getString("errorCode"));
    }

    @Test
    void helpdeskFeaturesAreSavedAtBothProducts() throws Exception {
        String type = "application/supportedFeaturesDetails.v1+json";
        JSONObject features = new JSONObject().put("uemFeatures", new JSONObject().put("assetSync", true).put("templateEnabled", true))
                .put("opmFeatures", new JSONObject().put("alarmToTicket", true));
        assertEquals(200, call("POST", HELPDESK + "/supportedFeatures", features, "Content-Type", type).status());
        JSONObject got = call("GET", HELPDESK + "/supportedFeatures", null).json();
        assertTrue(got.getJSONObject("uemFeatures").getBoolean("assetSync"));
        // templateEnabled was posted true but is read back false, while the other product's
        // features come back exactly as posted.
        assertFalse(got.getJSONObject("uemFeatures").getBoolean("templateEnabled"));
        assertEquals(Map.of("alarmToTicket", true), got.getJSONObject("opmFeatures").toMap());
        // Leaving out uemFeatures fails with 500 and the same 1117201 code.
        Reply noUem = call("POST", HELPDESK + "/supportedFeatures", new JSONObject().put("opmFeatures", new JSONObject()), "Content-Type", type);
        assertEquals(500, noUem.status());
        assertEquals("1117201", noUem.json().getString("errorCode"));
    }

    @Test
    void helpdeskResetForgetsTheSettings() throws Exception {
        saveHelpdesk(new JSONObject().put("serverURL", "http://localhost:" + (BASE + 90)));
        // The reset needs a body: an empty JSON object resets the settings, while no body at all
        // fails with 500.
        assertEquals(200, call("DELETE", HELPDESK, new JSONObject()).status());
        assertFalse(call("GET", HELPDESK + "/supportedFeatures", null).json().getJSONObject("uemFeatures").getBoolean("isConfigured"));
        Reply noBody = call("DELETE", HELPDESK, null);
        assertEquals(500, noBody.status());
        assertEquals("1117201", noBody.json().getString("errorCode"));
    }

    @Test
    void natSettingsAreSavedForBothProducts() throws Exception {
        JSONObject saved = saveNat(new JSONObject().put("natAddress", "nat.example.test").put("natHttpsPort", 8443).put("natMonitoringHttpsPort", 9443)).json();
        assertTrue(saved.getBoolean("isNATConfigured"));
        JSONObject nat = call("GET", "/emsapi/rmmNatSettings", null).json();
        assertEquals("nat.example.test", nat.getString("natAddress"));
        assertEquals(8443, nat.getInt("natHttpsPort"));
        // The monitoring port saved as natMonitoringHttpsPort is read back under the key natport.
        assertEquals(9443, nat.getInt("natport"));
        // A non-numeric port is refused with 400 and INVALID_INPUT.
        Reply badPort = saveNat(new JSONObject().put("natAddress", "nat.example.test").put("natHttpsPort", "abc"));
        assertEquals(400, badPort.status());
        assertEquals("INVALID_INPUT", badPort.json().getString("errorCode"));
    }

    @Test
    void secureGatewaySettingsJoinBothProductsPorts() throws Exception {
        saveNat(new JSONObject().put("natAddress", "sgs.example.test").put("natHttpsPort", 8443));
        JSONObject server = call("GET", "/emsapi/rmmSecureGatewayServerSettings", null).json().getJSONObject("serverProperties");
        assertEquals("sgs.example.test", server.getString("natAddress"));
        // Only the NAT address comes from the save; httpsPort and the monitoring custom port are
        // expected to be the server's own ports BASE + 20 and BASE + 60, not the saved 8443.
        assertEquals(BASE + 20, server.getInt("httpsPort"));
        assertEquals(Map.of("portName", "monitoringPort", "port", BASE + 60), server.getJSONArray("customPorts").getJSONObject(0).toMap());
    }

    @Test
    void serviceProviderCallsAnswerTheParentProductsReplies() throws Exception {
        // Closing the message turns showFQDNChangeMsg off in the service-provider reply.
        assertEquals(200, call("POST", "/emsapi/saml/serviceProvider/closeFQDNMsg", null).status());
        assertFalse(call("GET", "/emsapi/saml/serviceProvider", null).json().getBoolean("showFQDNChangeMsg"));
        for (String part : new String[] {"certificate", "metadata"}) {
            assertFalse(call("GET", "/emsapi/saml/serviceProvider/" + part, null).json().getString(part).isEmpty());
        }
        // Two contact rows for different users with the same address make the duplicate check
        // answer true.
        DBUtil.execute("INSERT INTO AaaContactInfo (USER_ID, EMAILID) VALUES (?, ?), (?, ?)", 901L, "dup@example.test", 902L, "dup@example.test");
        assertEquals(Map.of("isDuplicateEmailPresent", true), call("GET", "/emsapi/saml/serviceProvider/emailValidation", null).json().toMap());
    }

    @Test
    void identityProviderIsSavedOnlyOverHttps() throws Exception {
        // Cleared first so that the refusal does not depend on whether newIdp ran in an earlier
        // test.
        DBUtil.deleteParam("SyMParameter", "INSECURE_COMM_DISABLED");
        Reply insecure = saveIdp(new JSONObject().put("idpName", "Okta"));
        assertEquals(400, insecure.status());
        assertEquals("1117002", insecure.json().getString("errorCode"));
        long id = newIdp("Okta");
        assertEquals("Okta", idp(id).getString("idpName"));
        assertTrue(call("GET", "/emsapi/saml/idp", null).json().getBoolean("isConfigured"));
        // INSECURE_COMM_DISABLED is set by now, so this refusal comes from the missing name.
        Reply empty = saveIdp(new JSONObject());
        assertEquals(400, empty.status());
        assertEquals("1112011", empty.json().getString("errorCode"));
    }

    @Test
    void identityProviderStatusIsSetFromTheForm() throws Exception {
        long id = newIdp("Azure");
        // The status is sent as multipart form fields, given as name and value pairs.
        Reply disabled = multipart("POST", "/emsapi/saml/idp/status", "ID", id, "enable", "false");
        assertEquals(200, disabled.status(), disabled.body());
        assertFalse(idp(id).getBoolean("enabled"));
        // An ID that names no provider answers 406 with IDP_NOT_FOUND.
        Reply unknown = multipart("POST", "/emsapi/saml/idp/status", "ID", 99999, "enable", "true");
        assertEquals(406, unknown.status());
        assertEquals("IDP_NOT_FOUND", unknown.json().getString("errorCode"));
    }

    @Test
    void identityProviderIsDeleted() throws Exception {
        long id = newIdp("Ping");
        // The ID travels as a query parameter; deleting the same ID a second time answers 406.
        assertEquals(200, call("DELETE", "/emsapi/saml/idp?ID=" + id, null).status());
        assertEquals(null, idp(id));
        Reply unknown = call("DELETE", "/emsapi/saml/idp?ID=" + id, null);
        assertEquals(406, unknown.status());
        assertEquals("IDP_NOT_FOUND", unknown.json().getString("errorCode"));
    }
}
