// Stand-in for the host framework's inbound ADS API servlet: authorizes the call, runs the product's handler for the path, errors through the product's handler.
package com.me.devicemanagement.onpremise.start.routes;

import com.me.rmm.adsf.APIAuthorization;
import com.me.rmm.adsf.APIErrorHandler;
import com.me.rmm.license.util.RMMLicenseUsageUtil;
import com.me.rmm.notification.NotificationHandlerExtn;
import com.me.rmm.util.RmmAdsUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AdsServlet extends HttpServlet {

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        APIAuthorization authorization = new APIAuthorization();
        try {
            if (!authorization.isAuthorized(request)) {
                fail(response, HttpServletResponse.SC_FORBIDDEN, "Not authorized");
                return;
            }
            switch (String.valueOf(request.getPathInfo())) {
                case "/setManagedEndpointsCount" -> RmmAdsUtil.getInstance().setManagedEndpointsCount(request, response);
                case "/updateManagedEndpointsCount" -> RmmAdsUtil.getInstance().updateManagedEndpointsCount(request, response);
                case "/licenseUsage" -> RMMLicenseUsageUtil.getInstance().getLicenseUsageDetails(request, response);
                case "/notification" -> {
                    JSONObject result = NotificationHandlerExtn.executeMethod(request, response);
                    if (result == null) {
                        fail(response, HttpServletResponse.SC_BAD_REQUEST, "The notification could not be handled");
                        return;
                    }
                    response.setContentType("application/json");
                    response.getWriter().print(result);
                }
                default -> fail(response, HttpServletResponse.SC_NOT_FOUND, "No ADS API " + request.getPathInfo());
            }
        } catch (Exception e) {
            fail(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getMessage()));
        } finally {
            authorization.cleanupTask(request, response);
        }
    }

    private static void fail(HttpServletResponse response, int status, String message) throws IOException {
        new APIErrorHandler().handleError(response, status, message);
    }
}
