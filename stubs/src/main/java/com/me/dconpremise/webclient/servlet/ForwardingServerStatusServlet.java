// Stand-in for the parent product's (DC) forwarding-server status servlet: token check (HTTP Basic against the user tables), server details and the gateway's status.
package com.me.dconpremise.webclient.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserUtil;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.ems.onpremise.security.securegatewayserver.core.SecureGatewayServerLicenseUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ForwardingServerStatusServlet extends HttpServlet {

    /** The login of "Basic" credentials that match a user's stored password, else null. */
    protected Long getLoginIDIFValidAuthToken(String authToken, HttpServletRequest request) {
        try {
            if (!authToken.regionMatches(true, 0, "Basic ", 0, 6)) {
                return null;
            }
            String[] credentials = new String(Base64.getDecoder().decode(authToken.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length != 2) {
                return null;
            }
            String hash = DMOnPremiseUserUtil.hashPassword(credentials[1]);
            Iterator<Row> logins = Persistence.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), credentials[0], 0)).getRows("AaaLogin");
            while (logins.hasNext()) {
                Long loginId = ((Number) logins.next().get("LOGIN_ID")).longValue();
                if (hash.equals(DMOnPremiseUserUtil.getPasswordHash(loginId))) {
                    return loginId;
                }
            }
        } catch (Exception e) {
            log("Invalid auth token", e);
        }
        return null;
    }

    protected JSONObject extractJSONFromBody(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String body = request.getReader().lines().collect(Collectors.joining("\n")).trim();
        return body.isEmpty() ? new JSONObject() : new JSONObject(body);
    }

    /** Name and ports of this server; licenseErrorMsg when no gateway licence (add-on, fs_license_valid or running trial) exists. */
    protected JSONObject getServerDetails() {
        Properties web = WebServerUtil.getWebServerSettings();
        JSONObject details = new JSONObject().put("serverName", WebServerUtil.getMachineName()).put("httpPort", web.getProperty("http.port", ""))
                .put("httpsPortMsp", web.getProperty("https.port", web.getProperty("http.port", ""))).put("fsHelpLink", "");
        boolean licensed = Boolean.TRUE.equals(LicenseProvider.getInstance().isFwsEnabled()) || "true".equalsIgnoreCase(SyMUtil.getSyMParameter("fs_license_valid"))
                || (SecureGatewayServerLicenseUtils.isSGSTrialFlagEnabled() && SecureGatewayServerLicenseUtils.getSGSTrialExpiryPeriod() > 0L);
        if (!licensed) {
            details.put("licenseErrorMsg", "A secure gateway server licence is required.");
        }
        return details;
    }

    protected void fwdStatus(String status, String remoteAddress) {
        SyMUtil.updateSyMParameter("forwarding_server_status",
                new JSONObject().put("status", status).put("address", remoteAddress).put("time", System.currentTimeMillis()).toString());
    }
}
