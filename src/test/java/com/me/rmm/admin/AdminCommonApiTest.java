package com.me.rmm.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.rmm.ServerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The admin settings and common jobs (RMMAPIAdminController, RMMCommonController) through the started server. */
class AdminCommonApiTest extends ServerTestBase {

    @BeforeAll
    static void signIn() throws Exception {
        changeDefaultPassword();
    }

    private static JSONObject find(JSONArray list, String key, Object value) {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.getJSONObject(i).opt(key))) return list.getJSONObject(i);
        }
        throw new AssertionError(key + "=" + value + " not in " + list);
    }

    @Test
    void settingsHomePageShowsTheModuleFilesPagesTheUserMaySee() throws Exception {
        Path dir = home.resolve("conf/RMM/admin-settings");
        Files.writeString(dir.resolve("test-section.json"), "{\"sectionDetails\": {\"name\": \"testSection\", \"displayName\": \"Test\", \"sectionIcon\": \"t\"},"
                + " \"sectionPages\": [{\"name\": \"shown\", \"displayName\": \"Shown\", \"pageIcon\": \"s\", \"pageURL\": \"/shown\", \"roles\": \"Settings_Write\", \"isNew\": \"true\"},"
                + " {\"name\": \"hidden\", \"displayName\": \"Hidden\", \"pageIcon\": \"h\", \"route\": \"x\", \"roles\": \"NoSuchRole\"},"
                + " {\"name\": \"noLink\", \"displayName\": \"No link\", \"pageIcon\": \"n\"}]}");
        Files.writeString(dir.resolve("broken.json"), "{not json");
        Files.writeString(dir.resolve("admin-settings-conf.json"), "{\"adminHomePageFiles\": [\"user-administration.json\", \"broken.json\", \"test-section.json\"]}");
        JSONArray sections = call("GET", "/emsapi/settingsHomePage", null).array();
        assertEquals(List.of("userAdministration", "testSection"), List.of(sections.getJSONObject(0).get("name"), sections.getJSONObject(1).get("name")));
        JSONArray pages = sections.getJSONObject(1).getJSONArray("pages");
        assertEquals(1, pages.length());
        assertEquals(Map.of("name", "shown", "displayName", "Shown", "icon", "s", "url", "/shown", "isNew", "true"), pages.getJSONObject(0).toMap());
    }

    @Test
    void adminTabsPointAtTheIntegratedProducts() throws Exception {
        JSONArray tabs = call("GET", "/emsapi/rmmAdminTabComponents", null).array();
        assertEquals(DC, find(tabs, "tabName", "dcAdmin").getString("domain"));
        assertEquals(OPM, find(tabs, "tabName", "opmAdmin").getString("domain"));
        assertEquals("/admin#/admin/settings", find(tabs, "tabName", "dcAdmin").getString("url"));
        // a role without CA_Write sees the parent product's tab alone, also when a tab cannot be built
        DBUtil.execute("INSERT INTO UMRole (UM_ROLE_ID, UM_ROLE_NAME) VALUES (9, 'Auditor')");
        DBUtil.execute("INSERT INTO UMRoleModuleRelation VALUES (9, 1), (9, 2)");
        DBUtil.execute("INSERT INTO RmmRole (RMM_ROLE_ID, RMM_ROLE_NAME, UM_ROLE_ID, IS_EDITABLE, IS_DEFAULT_ADMINISTRATOR, STATUS) VALUES (9, 'Auditor', 9, true, false, 1)");
        Reply auditor = call("POST", "/emsapi/users", new JSONObject().put("userName", "auditor").put("password", "Audit@1234567890").put("roleID", 9)
                .put("email", "auditor@example.test").put("customerIDs", new JSONArray()), "Content-Type", "application/userAddition.v1+json");
        assertEquals(200, auditor.status(), auditor.body());
        DBUtil.execute("INSERT INTO RmmAdminTab (TAB_NAME, URL, PRODUCT_ID, IS_INTEGRATED_PRODUCT, IS_VISIBLE, DISPLAY_ORDER) VALUES ('goneAdmin', '/admin', 99, true, true, 3)");
        try {
            JSONArray seen = send(RMM + "/emsapi/rmmAdminTabComponents", "GET", null, "auditor:Audit@1234567890").array();
            assertEquals(List.of("dcAdmin"), seen.toList().stream().map(tab -> ((Map<?, ?>) tab).get("tabName")).toList());
        } finally {
            DBUtil.execute("DELETE FROM RmmAdminTab WHERE TAB_NAME = 'goneAdmin'");
        }
    }

    @Test
    void unexpectedErrorsAnswerWithoutTheirDetails() throws Exception {
        Reply unknown = call("GET", "/emsapi/rmm/noSuchResource", null);
        assertEquals(500, unknown.status());
        assertEquals(Map.of("errorCode", "GENERIC0005", "errorMsg", "Internal server error"), unknown.json().toMap());
    }

    @Test
    void securitySettingsAreSavedAtTheParentProduct() throws Exception {
        String type = "application/securitySettingsDetails.v1+json";
        call("PUT", "/emsapi/rmmSecuritySettings", new JSONObject().put("sessionTimeout", 45), "Content-Type", type, "X-Customer", "all");
        Reply saved = call("PUT", "/emsapi/rmmSecuritySettings", new JSONObject().put("enforceHttps", true), "Content-Type", type, "X-Customer", "all");
        assertEquals(Map.of("sessionTimeout", 45, "enforceHttps", true), saved.json().toMap());
        Reply noCustomer = call("PUT", "/emsapi/rmmSecuritySettings", new JSONObject().put("enforceHttps", true), "Content-Type", type);
        assertEquals(500, noCustomer.status());
        assertEquals("1111001", noCustomer.json().getString("errorCode"));
    }

    @Test
    void buildVersionHoldsEachProductsBuild() throws Exception {
        JSONObject versions = call("GET", "/emsapi/rmmBuildVersion", null).json();
        JSONObject meta = call("GET", "/emsapi/rmmProductMeta", null).json();
        assertEquals(meta.getString("productVersion"), versions.getString("rmmBuildVersion"));
        assertEquals("Management", versions.getJSONObject("DC").getString("productName"));
        assertTrue(versions.getJSONObject("OpManager").has("buildNumber"));
    }

    @Test
    void productPropertiesMergeTheParentsWithTheLocalOnes() throws Exception {
        JSONObject props = call("GET", "/emsapi/rmmProductProperties", null).json();
        assertEquals(DC + "/help/index.html", props.getJSONObject("helpUrls").getString("helpDocUrl"));
        assertTrue(props.getJSONObject("helpUrls").has("ncmAddonDetailsUrl"));
        assertEquals("DC", props.getJSONObject("productProperties").getString("productName"));
        assertEquals(call("GET", "/emsapi/rmmProductMeta", null).json().getString("productVersion"),
                props.getJSONObject("productProperties").getString("productVersion"));
    }

    @Test
    void integratedProductsAreListedByPriority() throws Exception {
        JSONArray products = call("GET", "/emsapi/integratedProductsSettings", null).array();
        assertEquals("DC", products.getJSONObject(0).getString("productName"));
        assertEquals(DC + "/home", products.getJSONObject(0).getString("url"));
        assertEquals(OPM, find(products, "productName", "OpManager").getString("domainUrl"));
    }

    @Test
    void customerListMergesBothProductsByName() throws Exception {
        long id = customer("Globex");
        JSONObject row = find(call("GET", "/emsapi/rmmCustomerList", null).array(), "customerID", (int) id);
        assertEquals("Globex", row.getString("dcCustomerName"));
        assertEquals("Globex", row.getString("opmanagerCustomerName"));
    }

    @Test
    void liveChatInfoCountsTheCustomers() throws Exception {
        int before = call("GET", "/emsapi/rmmLiveChat/customerInfo", null).json().getInt("dcCustomerCount");
        customer("Initech");
        JSONObject info = call("GET", "/emsapi/rmmLiveChat/customerInfo", null).json();
        assertEquals(before + 1, info.getInt("dcCustomerCount"));
        assertEquals(before + 1, info.getInt("opmanagerCustomerCount"));
    }

    @Test
    void keepAliveAnswersSuccess() throws Exception {
        assertEquals("Success", call("GET", "/emsapi/maintainRmmSession", null).body());
    }

    @Test
    void productMetaCountsTheParentsRecords() throws Exception {
        int before = call("GET", "/emsapi/rmmProductMeta", null).json().getInt("customerCount");
        customer("Umbrella");
        JSONObject meta = call("GET", "/emsapi/rmmProductMeta", null).json();
        assertEquals(before + 1, meta.getInt("customerCount"));
        assertEquals("RMM", meta.getString("productCode"));
    }

    @Test
    void gettingStartedStatusIsKeptPerUser() throws Exception {
        String type = "application/gettingStartedInfo.v1+json", path = "/emsapi/rmmGettingStarted/status";
        for (String closed : new String[]{"false", "true"}) {
            assertEquals(200, call("PUT", path, new JSONObject(Map.of("gettingStartedParam", "RMM_GETTING_STARTED_CLOSE", "isClosed", closed)), "Content-Type", type).status());
            assertEquals(Boolean.valueOf(closed), call("GET", path + "/RMM_GETTING_STARTED_CLOSE", null).json().getBoolean("isGettingStartedClosed"));
        }
        Reply missing = call("PUT", path, new JSONObject(Map.of("gettingStartedParam", "RMM_GETTING_STARTED_CLOSE")), "Content-Type", type);
        assertEquals(400, missing.status());
        assertEquals("Missing parameter(s): isClosed", missing.json().getString("errorMsg"));
        assertEquals(304, call("PUT", path, new JSONObject(Map.of("gettingStartedParam", "OTHER", "isClosed", "false")), "Content-Type", type).status());
    }

    @Test
    void systemParamsAnswerTheStoredOnesInOrder() throws Exception {
        DBUtil.execute("INSERT INTO SyMParameter (PARAM_NAME, PARAM_VALUE) VALUES (?, ?), (?, ?)", "testB", "2", "testA", "1");
        JSONArray params = call("GET", "/emsapi/systemParams?paramName=testA&paramName=unknown&paramName=testB", null).array();
        assertEquals(List.of(Map.of("paramName", "testA", "paramValue", "1"), Map.of("paramName", "testB", "paramValue", "2")), params.toList());
        assertFalse(call("GET", "/emsapi/systemParams", null).array().iterator().hasNext());
    }
}
