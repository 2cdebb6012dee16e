/*
 * Answers admin-only requests about the gateway server, after checking an Authorization header and
 * the caller's admin role. For action getServerDetails, it first stores a base64-decoded gateway
 * token from the JSON body. It then takes the inherited server details, rewrites the license and
 * help texts, and calls the GET_NAT_SETTINGS REST API to compare ports and pick up a monitoring
 * port. The result is written as JSON. Otherwise, a fwdstatus parameter is passed to the inherited
 * fwdStatus handler.
 */
package com.me.rmm.webclient.servlet;

import com.manageengine.ads.fw.util.CommonUtil;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.dc.uac.api.v1.service.DCCoreUserService;
import com.me.dconpremise.webclient.servlet.ForwardingServerStatusServlet;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.rmm.ads.api.RestAPI;
import com.me.rmm.ads.api.RestAPIUtil;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class RMMForwardingServerStatusServlet extends ForwardingServerStatusServlet {

    /**
     * Key under which the monitoring port taken from the NAT settings response is added to the
     * server details.
     */
    private final static String MON_PORT = "monPort";
    private static final String FS_HELP_LINK_RMM = "https://docs.vendor.example/remote-monitoring-management/secure-gateway-server.html";
    private static final String STORE_URL_RMM = "Check https://store.vendor.example/remote-monitoring-management/";

    /**
     * Token-update results and API failures from this servlet are all logged under the
     * SecurityLogger name.
     */
    private static Logger logger = Logger.getLogger("SecurityLogger");

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String authToken = req.getHeader("Authorization");
        // A missing header ends the request with 401 before any login lookup is made.
        if (authToken == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "AUTH TOKEN NOT EXIST");
            return;
        }
        Long loginID = this.getLoginIDIFValidAuthToken(authToken, req);

        // A null login ID means the header value did not resolve to a login, which also gets 401.
        if (loginID == null) {
            resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "UNAUTHENTICATED REQUEST");
            return;
        }

        DCUser dcUser = DCCoreUserService.getInstance().getLoginDataForUser(loginID);
        // Callers who are authenticated but not admins get 403.
        if (!dcUser.isAdminUser()) {
            resp.sendError(HttpServletResponse.SC_FORBIDDEN, "UNAUTHENTICATED REQUEST");
            return;
        }

        String action = req.getParameter("action");
        // The action is matched case-insensitively. If neither this action nor fwdstatus is
        // present, nothing is written to the response.
        if (action != null && action.equalsIgnoreCase("getServerDetails")) {
            try {
                // Parsing or decoding failures in this block are only logged, so the server
                // details below are still built and returned even when the token is not stored.
                JSONObject tokenBody = extractJSONFromBody(req, resp);
                if (tokenBody.keySet().contains("sgskey")) {
                    String encodedToken = String.valueOf(tokenBody.get("sgskey"));
                    if (encodedToken != null && !encodedToken.isEmpty()) {
                        // An invalid base64 value throws IllegalArgumentException, which the catch
                        // below logs.
                        String decodedToken = new String(Base64.getDecoder().decode(encodedToken));
                        // An empty decoded value or the literal text null is logged as undecodable
                        // and not stored.
                        if (decodedToken.length() > 0 && !decodedToken.equalsIgnoreCase("null")) {
                            SecurityUtil.updateAdvancedSecurityDetail("SGS_AUTH_TOKEN", decodedToken);
                            logger.log(Level.INFO, "Successfully Updated SGS Token to the DB.");
                        } else {
                            logger.log(Level.SEVERE, "AUTH-TOKEN CANNOT BE DECODE FROM SGS REQUEST");
                        }
                    } else {
                        logger.log(Level.SEVERE, "NO AUTH-TOKEN FOUND IN SGS REQUEST");
                    }
                } else {
                    logger.log(Level.SEVERE, "NO AUTH-TOKEN FOUND IN SGS REQUEST");
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while retriving SGS Key {0}", ex);
            }
            JSONObject serverDetails = getServerDetails();
            try {
                // Only keys that the inherited details already contain are overwritten, so the
                // inherited code decides whether these texts appear at all.
                if (serverDetails.has("licenseErrorMsg")) {
                    serverDetails.put("licenseErrorMsg", "Kindly purchase Secure Gateway Server plugin license to proceed with installation. " + STORE_URL_RMM);
                }
                if (serverDetails.has("fsHelpLink")) {
                    serverDetails.put("fsHelpLink", FS_HELP_LINK_RMM);
                }
                Long productId = CommonUtil.getProductIdByTagName("OpManager");
                RestAPI restAPI = new RestAPI();
                Properties reqParams = new Properties();
                // The caller's name and domain are supplied so addingAuthToken can set
                // authentication for this API call. Locally authenticated users use "-" as their
                // domain.
                reqParams.put("userName", dcUser.getName());
                String domainName;
                if (dcUser.isLocalAuth()) {
                    domainName = "-";
                } else {
                    domainName = dcUser.getDomainName();
                }
                reqParams.put("domainName", domainName);
                Long apiId = RestAPIUtil.getAPIId(productId, "GET_NAT_SETTINGS");
                Properties headerProps = RestAPIUtil.getAPIHeaders(apiId);
                restAPI.addingAuthToken(productId, reqParams, headerProps);
                // These two identity entries are removed before reqParams is turned into the
                // request string at 109, so they are not sent as parameters.
                reqParams.remove("userName");
                reqParams.remove("domainName");

                //check whether admin has config all ports
                try {
                    // A null API ID skips the call, and the details are returned without an
                    // ErrorMsg.
                    if (apiId != null) {
                        JSONObject apiDetails = RestAPIUtil.getAPIDetails(apiId);
                        String url = RestAPIUtil.getAPIURL(apiId);
                        String httpMethod = RestAPIUtil.getAPIRequestMethod(apiDetails);
                        String paramStr = RestAPIUtil.paramsToStr(reqParams);
                        String result = RestAPIUtil.getConnectionResult(url, paramStr, headerProps, httpMethod);
                        Object responseJSON = RestAPIUtil.getResponseObject(result);
                        // A null or empty response sets ErrorMsg. A response that is not a JSON
                        // object, or is an empty object, adds nothing.
                        if (responseJSON != null && !responseJSON.toString().isEmpty()) {
                            if (responseJSON instanceof JSONObject) {
                                JSONObject jsonObject = (JSONObject) responseJSON;
                                if (jsonObject.length() != 0) {
                                    Map natDetails = com.me.rmm.util.CommonUtil.jsonObjectToMap(jsonObject);
                                    // Example: httpsPortMsp 8443 with natport 8443 matches, so
                                    // monitoringPort is copied when present. A natport of 443 sets
                                    // the NAT-settings ErrorMsg instead. A missing natport key
                                    // throws, which the catch at 130 turns into an ErrorMsg.
                                    if (!serverDetails.get("httpsPortMsp").toString().equalsIgnoreCase(natDetails.get("natport").toString())) {
                                        serverDetails.put("ErrorMsg", "Secure Gateway NAT Settings not saved. Kindly save NAT Settings with Secure Gateway Server in Admin -> General Settings -> NAT Settings");
                                    } else if (natDetails.containsKey("monitoringPort")) {
                                        serverDetails.put(MON_PORT, natDetails.get("monitoringPort"));
                                    } else {
                                        serverDetails.put("ErrorMsg", "Error occurred while fetching configured ports.");
                                    }
                                }
                            }
                        } else {
                            serverDetails.put("ErrorMsg", "Error occurred while fetching configured ports.");
                        }
                    }
                } catch (Exception e) {
                    serverDetails.put("ErrorMsg", "Error occurred while fetching configured ports.");
                    logger.log(Level.SEVERE, "Error in executing API. API_ID - " + apiId + " & product - " + AdsCommonUtilExtn.getProductName(productId), e);
                }
            } catch (Exception e) {
                serverDetails.put("ErrorMsg", "Error occurred while fetching configured ports.");
                logger.log(Level.WARNING, "Exception while getting server details {0} ", e);
            }
            resp.setContentType("application/json");
            PrintWriter out = resp.getWriter();

            out.print(serverDetails);
            out.flush();
        } else if (req.getParameterMap().containsKey("fwdstatus")) {
            String data = req.getParameter("fwdstatus");
            fwdStatus(data, req.getRemoteAddr());
        }
    }
}
