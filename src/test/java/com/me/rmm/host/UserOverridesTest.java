/*
 * Drives the host's user, personalization, security-settings and breach-notification routes over
 * HTTP, and checks their effects both in the replies and directly in the database through DBUtil
 * and UpdatesParamUtil. Each test first changes the default admin password and then acts through
 * the admin's calls. Where rights matter, it uses send with another user's name and password, or
 * with none.
 */
package com.me.rmm.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.UpdatesParamUtil;
import com.me.rmm.ServerTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The user-account, personalization, security-settings and breach-notification overrides on the host's routes. */
class UserOverridesTest extends ServerTestBase {

    @Test
    void usersAreAddedValidatedAndDeleted() throws Exception {
        changeDefaultPassword();
        long customer = customer("UserCo");
        // The space in the name makes the first post fail with UAC004; the same object is then
        // reused.
        JSONObject user = new JSONObject().put("userName", "tech 1").put("password", "Tech@1234").put("roleID", 2).put("customerIDs", new JSONArray().put(customer));
        Reply bad = call("POST", "/emsapi/host/users", user);
        assertEquals(400, bad.status(), bad.body());
        assertEquals("UAC004", bad.json().getString("errorCode"));
        // JSONObject.put changes and returns the same object, so the retry carries the corrected
        // name plus the added phone number.
        Reply added = call("POST", "/emsapi/host/users", user.put("userName", "tech1").put("phoneNumber", "5550100"));
        assertEquals(200, added.status(), added.body());
        long login = added.json().getLong("loginID");
        assertEquals(200, call("PUT", "/emsapi/host/users/password", new JSONObject().put("loginID", login).put("password", "New@12345")).status());
        // Signing in with the new password shows that the admin's password change took effect.
        assertEquals(200, send(RMM + "/emsapi/host/breachNotification", "GET", null, "tech1:New@12345").status());
        // The new user may read, but is forbidden to delete, here when asking to delete login 1.
        assertEquals(403, send(RMM + "/emsapi/host/users/delete", "POST", new JSONArray().put(new JSONObject().put("loginID", 1)), "tech1:New@12345").status());
        JSONArray users = new JSONArray().put(new JSONObject().put("loginID", login));
        assertEquals(login, call("POST", "/emsapi/host/users/delete", users).json().getJSONArray("deletedUsers").getLong(0));
        // Deleting the user is expected to leave the count of resolved user shortfalls at 1 in
        // RmmParams.
        assertEquals("1", DBUtil.getFirstValue("SELECT PARAM_VALUE FROM RmmParams WHERE PARAM_NAME = ?", "ShortfallUserResolvedCount"));
        // The same list sent again is refused, since that user no longer exists.
        assertEquals(400, call("POST", "/emsapi/host/users/delete", users).status());
    }

    @Test
    void personalizationSecurityAndBuild() throws Exception {
        changeDefaultPassword();
        call("PUT", "/emsapi/host/personalize/timeZoneAndLanguage", new JSONObject().put("userTimeZone", "Europe/Berlin").put("userLocale", "de_DE"));
        // The first PUT's reply is not checked; its effect is read from the admin's profile row
        // instead.
        assertEquals("Europe/Berlin", DBUtil.getFirstValue("SELECT TIMEZONE FROM AaaUserProfile p JOIN AaaLogin l ON l.USER_ID = p.USER_ID WHERE l.NAME = ?", "admin"));
        assertEquals(200, call("PUT", "/emsapi/host/personalize", new JSONObject().put("theme", "dark")).status());
        assertEquals("dark", DBUtil.getFirstValue("SELECT PARAM_VALUE FROM UserParams WHERE PARAM_NAME = ?", "theme"));
        JSONObject security = call("GET", "/emsapi/host/securitySettings", null).json();
        assertEquals(2.0, security.getDouble("basicSettingTotalScore"));
        assertEquals(false, security.getJSONObject("basicSettings").getBoolean("isDefaultAdminDisabled"));
        // a newer build with a security fix; its minor part has fewer digits than this build's
        UpdatesParamUtil.updateUpdParams("LATEST_BUILD_VERSION", "10.2.100.1");
        UpdatesParamUtil.updateUpdParams("UPDATE_MESSAGE_PRIORITY", "1");
        JSONObject behind = call("GET", "/emsapi/host/securitySettings", null).json().getJSONObject("basicSettings");
        // With a later build recorded as the latest, the server is reported as not upgraded and a
        // security update as available.
        assertEquals(false, behind.getBoolean("isCentralServerUpgraded"));
        assertEquals(true, behind.getBoolean("isSecurityFixAvailable"));
        JSONObject build = call("GET", "/emsapi/host/breachNotification", null).json();
        assertTrue(build.getString("buildVersion").matches("\\d+"), build.toString());
        // Without credentials the personalize route answers 401.
        assertEquals(401, send(RMM + "/emsapi/host/personalize", "PUT", new JSONObject().put("theme", "light"), null).status());
    }
}
