// Stand-in for the host framework's integration API dispatcher: authorises with the product's API authorisation and runs its endpoint-count handlers.
package com.me.devicemanagement.onpremise.start.host;

import com.me.rmm.adsf.APIAuthorization;
import com.me.rmm.util.RmmAdsUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdsApiServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        APIAuthorization authorization = new APIAuthorization();
        try {
            if (!authorization.isAuthorized(request)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else if ("/setManagedEndpointsCount".equals(request.getPathInfo())) {
                RmmAdsUtil.getInstance().setManagedEndpointsCount(request, response);
            } else if ("/updateManagedEndpointsCount".equals(request.getPathInfo())) {
                RmmAdsUtil.getInstance().updateManagedEndpointsCount(request, response);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
            authorization.cleanupTask(request, response);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
